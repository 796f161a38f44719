/*
 * Creates a new MultiBoundaryBlameStackFeature for each blame stack; the agent is only logged at
 * construction.
 */
package com.ca.apm.agent.extension.tibcobw.multithread.blame.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.wily.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.wily.introscope.agent.blamestackfeature.IBlameStackFeatureFactory;

public class MultiBoundaryBlameStackFeatureFactory implements  IBlameStackFeatureFactory{

    private IAgent agent;
    public  MultiBoundaryBlameStackFeatureFactory(IAgent p_Agent){
        super();
        agent=p_Agent;
        TibcoBWUtils.getLogger().debug( agent.toString());
    }

    @Override
    public IBlameStackFeature newFeature(BlameStackFeatureBlameStack blameStack) {
        // The blame stack is not passed on. The new feature's constructor also makes it the
        // current thread's instance.
        return new MultiBoundaryBlameStackFeature(); 
    }
}
