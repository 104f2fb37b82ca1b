/*
 * Declares an empty interface with no methods to implement.
 */
package cn.com.broadlink.econtrol.plus.mvp.view;

public interface BLEnergyConsumptionListener {
}
