// Stand-in for the CA APM (Introscope) agent's message localizer, written from what the extension calls.
package com.wily.util;

public interface IStringLocalizer {

    String IStringLocalizer_getLocalizedString(String key);
}
