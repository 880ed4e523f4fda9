package net.midemex.model;

import android.view.MenuItem;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A drawer entry the server enables, with its notification count.
 */
@Root(strict = false)
public class MenuModel {

    @Element(required = false)
    public int cdMenu;

    @Element(required = false)
    public int nrNotifica;

    /** The local drawer item; absent in server rows. */
    public MenuItem menuItem;

    /**
     * Used by the XML reader, which fills cdMenu and nrNotifica and leaves menuItem null.
     */
    public MenuModel() {
    }

    /**
     * For local entries; nrNotifica stays 0 here.
     */
    public MenuModel(int cdMenu, MenuItem menuItem) {
        this.cdMenu = cdMenu;
        this.menuItem = menuItem;
    }
}
