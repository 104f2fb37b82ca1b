/*
 * Callbacks around a validity check: a start hook, then the ThirdDevCheckResult it produced.
 */
package cn.com.broadlink.econtrol.plus.mvp.view;

import cn.com.broadlink.econtrol.plus.mvp.data.ThirdDevCheckResult;

public interface ThirdDevValidityCheckListener {
    public void onPreExecute();
    public void onPostExecute(ThirdDevCheckResult checkResult);
}
