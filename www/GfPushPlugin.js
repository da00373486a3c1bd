/*
 * window.plugins.gfPushPlugin: the page's side of GfPushPlugin.
 * Each action calls cordova.exec with its arguments in the order GfPushPlugin.execute reads them;
 * the receive*Callback functions are called by the plugin and hand their arguments to the page as
 * document events (gfpush.regid, gfpush.bind, gfpush.unbind, gfpush.message, gfpush.click,
 * gfpush.kickout).
 */
var exec = require('cordova/exec');
var cordova = require('cordova');

function call(action, args, success, error) {
    exec(success, error, 'GfPushPlugin', action, args);
}

var GfPushPlugin = {
    echo: function (message, success, error) { call('echo', [message], success, error); },
    init: function (appVer, sound, debug, success, error) { call('init', [appVer, sound, debug], success, error); },
    start: function (appId, clientKey, sandbox, success, error) { call('start', [appId, clientKey, sandbox], success, error); },
    bind: function (uid, success, error) { call('bind', [uid], success, error); },
    unbind: function (success, error) { call('unbind', [], success, error); },
    settag: function (tagName, tagValue, success, error) { call('settag', [tagName, tagValue], success, error); },
    unsettag: function (tagName, success, error) { call('unsettag', [tagName], success, error); },
    setlang: function (lang, success, error) { call('setlang', [lang], success, error); },
    setSoundVibrate: function (sound, vibrate, success, error) { call('setSoundVibrate', [sound, vibrate], success, error); },
    isSoundOn: function (success, error) { call('isSoundOn', [], success, error); },
    isVibrateOn: function (success, error) { call('isVibrateOn', [], success, error); },
    isPushOn: function (success, error) { call('isPushOn', [], success, error); },
    getChannel: function (success, error) { call('getChannel', [], success, error); },
    stop: function (success, error) { call('stop', [], success, error); },
    isNotificationEnable: function (success, error) { call('isNotificationEnable', [], success, error); },
    ensureNotificationEnable: function (success, error) { call('ensureNotificationEnable', [], success, error); },
    shouldPopupAutoStartup: function (success, error) { call('shouldPopupAutoStartup', [], success, error); },
    popupAutoStartupSetting: function (success, error) { call('popupAutoStartupSetting', [], success, error); },
    getBadge: function (success, error) { call('getBadge', [], success, error); },
    setBadge: function (badge, success, error) { call('setBadge', [badge], success, error); },
    updateBadge: function (increase, success, error) { call('updateBadge', [increase], success, error); },

    receiveRegIdCallback: function (regId) {
        cordova.fireDocumentEvent('gfpush.regid', { regId: regId });
    },
    receiveBindCallback: function (regId, uid) {
        cordova.fireDocumentEvent('gfpush.bind', { regId: regId, uid: uid });
    },
    receiveUnbindCallback: function (regId) {
        cordova.fireDocumentEvent('gfpush.unbind', { regId: regId });
    },
    // message is the message's JSON text; echo passes true as fromEcho
    receiveMessageCallback: function (message, fromEcho) {
        cordova.fireDocumentEvent('gfpush.message', { message: message, echo: fromEcho === true });
    },
    receiveClickCallback: function (message) {
        cordova.fireDocumentEvent('gfpush.click', { message: message });
    },
    receiveKickoutCallback: function (message) {
        cordova.fireDocumentEvent('gfpush.kickout', { message: message });
    }
};

module.exports = GfPushPlugin;
