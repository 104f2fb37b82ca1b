package cn.com.broadlink.econtrol.plus.view;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;

import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLCustomSceneCmdParam;
import cn.com.broadlink.econtrol.plus.http.data.BLCutomSceneCmdItemInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a scene: sends each stored command to its device in order, waiting each command's delay
 * first, while a dialog shows the scene's name and how far it has got. At the end a toast shows
 * the result: the scene finished, or the names of the commands whose device did not take them.
 */
public class BLSceneExecutAlert {

    public interface OnSceneExecuteListener {
        /** Every command has been sent (whatever the devices answered). */
        void end();
    }

    public void executeScene(Context context, String sceneName, List<BLModuleDevInfo> cmdList, boolean finishOnEnd) {
        executeScene(context, sceneName, cmdList, null, finishOnEnd);
    }

    /**
     * @param finishOnEnd when true and context is an activity, that activity is closed once the
     *                    scene has run
     */
    public void executeScene(final Context context, final String sceneName, final List<BLModuleDevInfo> cmdList,
                             final OnSceneExecuteListener listener, final boolean finishOnEnd) {
        final List<BLModuleDevInfo> commands = new ArrayList<>(cmdList);
        final BLProgressDialog dialog = BLProgressDialog.createDialog(context, sceneName);
        final List<String> failed = new ArrayList<>();
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected void onPreExecute() {
                dialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                for (int i = 0; i < commands.size(); i++) {
                    publishProgress(i + 1);
                    String name = send(commands.get(i));
                    if (name != null) {
                        failed.add(name);
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                dialog.setMessage(sceneName + " " + values[0] + "/" + commands.size());
            }

            @Override
            protected void onPostExecute(Void result) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                BLCommonUtils.toastShow(context, failed.isEmpty() ? context.getString(R.string.str_add_scene_finish)
                        : context.getString(R.string.scene_cmd_failed, TextUtils.join(", ", failed)));
                if (listener != null) {
                    listener.end();
                }
                if (finishOnEnd && context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Waits the command's delay, then sends each of its parameter sets as a "set". Gives the
     * command's name when a device did not take one of them, else null.
     */
    private static String send(BLModuleDevInfo command) {
        BLCutomSceneCmdItemInfo item;
        try {
            item = JSON.parseObject(command.getExtend(), BLCutomSceneCmdItemInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (item == null || item.getCmdParamList() == null) {
            return null;
        }
        boolean done = true;
        if (item.getDelay() > 0) {
            SystemClock.sleep(item.getDelay());
        }
        for (BLCustomSceneCmdParam cmdParam : item.getCmdParamList()) {
            BLStdControlParam controlParam = new BLStdControlParam();
            controlParam.setAct("set");
            controlParam.getParams().addAll(cmdParam.getParams());
            for (ArrayList<BLStdData.Value> vals : cmdParam.getVals()) {
                controlParam.getVals().add(vals);
            }
            BLStdControlResult result = BLLet.Controller.dnaControl(command.getDid(), command.getSdid(), controlParam);
            done &= result != null && result.succeed();
        }
        return done ? null : String.valueOf(item.getName());
    }
}
