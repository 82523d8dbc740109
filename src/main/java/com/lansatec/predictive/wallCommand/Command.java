/*
 * Action run against a PredictiveLayout, with its inputs captured when it is built.
 */
package com.lansatec.predictive.wallCommand;

import com.lansatec.predictive.PredictiveLayout;

public interface Command {
    void execute(PredictiveLayout layout);
}
