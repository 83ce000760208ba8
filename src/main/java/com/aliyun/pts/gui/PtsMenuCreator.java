/*
 * Builds the plug-in's single top-level JMeter menu with Start and Stop items, whose clicks reach
 * JMeter's ActionRouter as the PTS_START and PTS_STOP commands. Each item keeps the key of its
 * text as its component name and is remembered in texts, so localeChanged can look every text up
 * again in the new locale.
 */
package com.aliyun.pts.gui;

import com.aliyun.pts.Constants;
import com.aliyun.pts.LanguageResources;
import com.aliyun.pts.utils.JmeterResUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;

import org.apache.jmeter.gui.action.ActionRouter;
import org.apache.jmeter.gui.plugin.MenuCreator;

/**
 * Gives JMeter the plug-in's menu, with the items that start and stop a cloud test.
 */
public class PtsMenuCreator implements MenuCreator {

    /**
     * The menu and its items, each named by the key of its text.
     */
    private final List<JMenuItem> texts = new ArrayList<>();

    @Override
    public JMenuItem[] getMenuItemsAtLocation(MENU_LOCATION location) {
        // No items go into JMeter's own menus; the plug-in appears only as its top-level menu.
        return new JMenuItem[0];
    }

    @Override
    public JMenu[] getTopLevelMenus() {
        JMenu menu = withText(new JMenu(), LanguageResources.LABEL);
        menu.add(createItem(Constants.ITEM_START, Constants.PTS_START));
        menu.add(createItem(Constants.ITEM_STOP, Constants.PTS_STOP));
        return new JMenu[]{menu};
    }

    private JMenuItem createItem(String name, String actionCommand) {
        JMenuItem item = withText(new JMenuItem(), name);
        item.setActionCommand(actionCommand);
        // The router, not this class, turns the click into a call on the command registered under
        // the action name.
        item.addActionListener(ActionRouter.getInstance());
        return item;
    }

    private <T extends JMenuItem> T withText(T item, String key) {
        item.setName(key);
        item.setText(JmeterResUtils.getResString(key));
        // Each call of getTopLevelMenus adds three more entries here, and localeChanged renews all
        // of them.
        texts.add(item);
        return item;
    }

    @Override
    public boolean localeChanged(MenuElement menu) {
        return false;
    }

    @Override
    public void localeChanged() {
        for (JMenuItem item : texts) {
            item.setText(JmeterResUtils.getResString(item.getName()));
        }
    }
}
