/*
 * Formats a name through the parent formatter, then replaces every remaining "{activityname}"
 * placeholder with the activity name extracted from the invocation data.
 */
package com.ca.apm.agent.extension.tibcobw.activity.nameformatter;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;

public class ActivityExtendedFormatter extends ActivityGroupNameFormatterHC

{

  private final IAgent agent;

  private static final String ACTIVITYNAMEPBD = "{activityname}";

  public ActivityExtendedFormatter(IAgent agent) {
    super(agent);
    this.agent = agent;
  }

  public String INameFormatter_format(String sSpec, InvocationData invocationData) {

    String formattedName = super.INameFormatter_format(sSpec, invocationData);


    // The parent's result must not be null, and extraction runs only when the placeholder is still
    // present after the parent's formatting.
    if (formattedName.contains(ACTIVITYNAMEPBD)) {

      formattedName = formattedName.replace(ACTIVITYNAMEPBD, ActivityNameUtil.extractActivityName(invocationData));
    }
    return formattedName;
  }
}
