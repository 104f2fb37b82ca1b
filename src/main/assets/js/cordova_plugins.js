cordova.define('cordova/plugin_list', function(require, exports, module) {
// The app's native bridges; pages call them with cordova.exec(success, fail, "<name>", action, args).
module.exports = [];
module.exports.metadata = {
    "BLNativeBridge": "1.0.0",
    "BLIftttBridge": "1.0.0"
};
});
