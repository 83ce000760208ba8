/*
 * Carries out the plug-in's two menu commands. JMeter's router hands over events whose command is
 * one of the names getActionNames returns, and doAction passes each to the shared JMeterPtsTesting
 * instance's start or stop.
 */
package com.aliyun.pts.gui;

import com.aliyun.pts.Constants;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.jmeter.gui.action.AbstractAction;

/**
 * Runs the plug-in's menu commands, which JMeter's ActionRouter routes here.
 */
public class PtsCommand extends AbstractAction {

    private static final Set<String> COMMANDS = new HashSet<>(Arrays.asList(Constants.PTS_START, Constants.PTS_STOP));

    @Override
    public void doAction(ActionEvent e) {
        // Every command except PTS_START, PTS_STOP included, ends in stop.
        if (Constants.PTS_START.equals(e.getActionCommand())) {
            JMeterPtsTesting.getInstance().start();
        } else {
            JMeterPtsTesting.getInstance().stop();
        }
    }

    @Override
    public Set<String> getActionNames() {
        return COMMANDS;
    }
}
