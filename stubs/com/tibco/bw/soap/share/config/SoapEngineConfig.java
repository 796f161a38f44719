// Stand-in for TIBCO's SOAP engine configuration: the service configurations reached at each URL.
package com.tibco.bw.soap.share.config;

import java.util.List;
import java.util.Map;

public class SoapEngineConfig {

    private final Map<String, List<SoapServiceConfig>> urlToServiceConfigListMap;

    public SoapEngineConfig(Map<String, List<SoapServiceConfig>> urlToServiceConfigListMap) {
        this.urlToServiceConfigListMap = urlToServiceConfigListMap;
    }
}
