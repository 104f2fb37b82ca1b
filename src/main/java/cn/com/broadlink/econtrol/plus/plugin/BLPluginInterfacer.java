package cn.com.broadlink.econtrol.plus.plugin;

/**
 * Marks the app's Cordova plugins (the bridges the device pages call, registered in
 * res/xml/config.xml under the names js/cordova_plugins.js gives them).
 */
public interface BLPluginInterfacer {
}
