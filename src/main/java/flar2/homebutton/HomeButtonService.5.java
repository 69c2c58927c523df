/*
 * Receives action intents and turns each one into a device operation from inside an accessibility
 * service, alongside a table of phrases and a screen-swipe helper. handleIntentAction maps the
 * intent's action string to a small integer, then dispatches that integer either to a helper
 * method or to AccessibilityService.performGlobalAction, so both switches must stay in step when
 * an action is added. Several branches reach the running service through the static serviceRef
 * rather than through this, so serviceRef must hold a live instance before those actions are sent.
 * The static enabled flag decides whether wakeScreenSwipe does anything, and initVolumePhrases
 * rebuilds the shared volumeControlPhrases set each time it runs.
 */
package flar2.homebutton;

import app.DeviceUtils;
import app.FeatureState;
import app.LineListener;
import app.LogLineListener;
import app.PrefUtils;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.Build;
import java.lang.ref.WeakReference;
import java.util.HashSet;

/**
 * Declared abstract, so the LineListener, LogLineListener and SensorEventListener callbacks and
 * the accessibility callbacks need not be implemented at this level. All fields are static and
 * therefore shared by every instance.
 */
public abstract class HomeButtonService extends AccessibilityService implements LineListener, LogLineListener, SensorEventListener {
    /**
     * Starts true and is shared by every instance; wakeScreenSwipe returns at once while it is
     * true, so only code that sets it false makes that method act.
     */
    public static boolean enabled = true;
    /**
     * Weak and static, so holding it does not keep the service alive; get() returns null once the
     * instance is collected, and the dispatch branches that dereference it then throw a
     * NullPointerException that the catch in handleIntentAction swallows. The raw type is why
     * every use needs a cast.
     */
    public static WeakReference serviceRef;
    /**
     * Raw HashSet of phrase strings; it is null until initVolumePhrases runs and is replaced
     * wholesale by each later call.
     */
    public static HashSet volumeControlPhrases;
    public static FeatureState helper;

    /**
     * The new set is assigned to the static field before anything is added, and the later adds go
     * through that field, so every entry lands in the new set while any old reference still points
     * at the previous, unchanged set.
     */
    public final void initVolumePhrases() {
        HashSet hashSet = new HashSet();
        volumeControlPhrases = hashSet;
        hashSet.add("controls shown");
        // Entries are fixed phrase fragments in many languages and scripts; set membership
        // compares whole strings exactly, so each variant needs its own entry.
        volumeControlPhrases.add("والیوم کے کنٹرولز دکھائے جا رہے ہیں۔ برخاست کرنے کیلئے سوائپ کریں");
        volumeControlPhrases.add("denetimleri gösteriliyor");
        volumeControlPhrases.add("Ovládací prvky hlasitosti aplikace");
        volumeControlPhrases.add("Lautstärkeregler von");
        // This shorter fragment is also the ending of the previous entry; as distinct strings both
        // stay in the set.
        volumeControlPhrases.add("rkeregler von");
        volumeControlPhrases.add("Εμφανίζονται τα στοιχεία ελέγχου έντασης");
        volumeControlPhrases.add("Äänenvoimakkuuden säätimiä on");
        volumeControlPhrases.add("affichées. Faire glisser vers le haut pour ignorer");
        volumeControlPhrases.add("वॉल्यूम नियंत्रण दिखाए गए हैं");
        volumeControlPhrases.add("hangvezérlői megjelenítve");
        volumeControlPhrases.add("comandi del volume mostrati. Fai");
        volumeControlPhrases.add("の音量調節が表示されています。閉じるには、上にスワイプします。");
        volumeControlPhrases.add("볼륨 컨트롤이 표시됩니다. 닫으려면 위로 스와이프합니다");
        volumeControlPhrases.add("garsumo valdikliai. Perbrauk");
        volumeControlPhrases.add("worden weergegeven. Veeg");
        volumeControlPhrases.add("Wyświetlane są elementy sterowania");
        volumeControlPhrases.add("controles de volume exibidos");
        volumeControlPhrases.add("controles de volumen mostrados");
        volumeControlPhrases.add("Показаны регуляторы громкости");
        volumeControlPhrases.add("Zobrazujú sa ovládacie prvky hlasitosti");
        volumeControlPhrases.add("Prikazani so ti kontrolniki za glasnost");
        volumeControlPhrases.add("Se muestran los controles de volumen");
        volumeControlPhrases.add("Kontrol volume Media ditampilkan");
        volumeControlPhrases.add("Controlos de volume Suporte de dados apresentados");
        volumeControlPhrases.add("Comenzile de volum pentru");
        volumeControlPhrases.add("Volymkontrollerna är dolda");
        volumeControlPhrases.add("Показани са контролите за силата на");
        volumeControlPhrases.add("Контроле за јачину звука (Медији) су приказане");
        // These three entries differ only in a few characters and spacing, yet each is kept as a
        // separate element because a HashSet drops exact duplicates only.
        volumeControlPhrases.add("已显示媒体音量控件。向上滑动即可关闭");
        volumeControlPhrases.add("已顯示 媒體 個音量控制項。向上滑動即可關閉");
        volumeControlPhrases.add("已顯示 媒體 音量控制項。向上快速滑動即可關閉");
    }

    /**
     * Works in two stages: the first switch turns the action string into an actionId, and the
     * second runs the operation for that id. Most ids call one helper and return; ids 42 to 45 and
     * 49 instead store a target service and a global action code and break out to the single
     * performGlobalAction call after the switch. Any exception, including a null action or a
     * cleared serviceRef, is caught and printed, so a bad intent has no effect beyond a stack
     * trace.
     */
    public final void handleIntentAction(Intent intent) {
        // Assigned only in the branches that break out of the second switch, which are the only
        // paths that reach the shared call after it.
        AccessibilityService service;
        // 17 is the D-pad down global action, used by ACTION_DPAD_DOWN
        int globalAction = 17;
        // Every read of the intent and of serviceRef sits inside the try, so no failure escapes to
        // the caller.
        try {
            // getAction can return null; action.hashCode() then throws and the catch ends the call
            // quietly.
            String action = intent.getAction();
            // Stays -1 for an unknown action string, which falls to the default branch of the
            // second switch and returns without effect.
            int actionId = -1;
            // Switching on hashCode only narrows the choice; each case still checks equals, so two
            // strings that share a hash cannot trigger the wrong action. For example, an action
            // whose hash is 1925962114 but which is not exactly the HOME string leaves actionId at
            // -1. Ids are assigned per string rather than in case order, so a new action needs a
            // hash case here with an unused id and a matching case in the next switch.
            switch (action.hashCode()) {
                case -2095865032:
                    if (action.equals("homebutton.intent.action.QUICK_SETTINGS")) {
                        actionId = 42;
                        break;
                    }
                    break;
                case -2067228149:
                    if (action.equals("homebutton.intent.action.ACTION_RESET_WIFI")) {
                        actionId = 35;
                        break;
                    }
                    break;
                case -2023160357:
                    if (action.equals("homebutton.intent.action.ACTION_COPY")) {
                        actionId = 23;
                        break;
                    }
                    break;
                case -2023006482:
                    if (action.equals("homebutton.intent.action.ACTION_HTTP")) {
                        actionId = 11;
                        break;
                    }
                    break;
                case -2022898080:
                    if (action.equals("homebutton.intent.action.ACTION_LINK")) {
                        actionId = 10;
                        break;
                    }
                    break;
                case -2012641797:
                    if (action.equals("homebutton.intent.action.ACTION_CLEAR_NOTIFS")) {
                        actionId = 36;
                        break;
                    }
                    break;
                case -2004925700:
                    if (action.equals("homebutton.intent.action.ACTION_CUT")) {
                        actionId = 24;
                        break;
                    }
                    break;
                case -2004915611:
                    if (action.equals("homebutton.intent.action.ACTION_NFC")) {
                        actionId = 33;
                        break;
                    }
                    break;
                case -2003336746:
                    if (action.equals("homebutton.intent.action.ACTION_ALL_APPS")) {
                        actionId = 46;
                        break;
                    }
                    break;
                case -1990013606:
                    if (action.equals("homebutton.intent.action.ACTION_IN_APP_SEARCH")) {
                        actionId = 41;
                        break;
                    }
                    break;
                case -1762759254:
                    if (action.equals("homebutton.intent.action.ACTION_VOICE_TYPING")) {
                        actionId = 22;
                        break;
                    }
                    break;
                case -1757484871:
                    if (action.equals("homebutton.intent.action.INPUT_METHOD")) {
                        actionId = 13;
                        break;
                    }
                    break;
                case -1646892043:
                    if (action.equals("homebutton.intent.action.ACTION_IMMERSIVE")) {
                        actionId = 7;
                        break;
                    }
                    break;
                case -1352568897:
                    if (action.equals("homebutton.intent.action.ACTION_DPAD_CENTER")) {
                        actionId = 47;
                        break;
                    }
                    break;
                case -1350454467:
                    if (action.equals("homebutton.intent.action.BRIGHT_UP")) {
                        actionId = 58;
                        break;
                    }
                    break;
                case -1270476760:
                    if (action.equals("homebutton.intent.action.LASTAPP")) {
                        actionId = 6;
                        break;
                    }
                    break;
                case -1196413460:
                    if (action.equals("homebutton.intent.action.ACTION_VIBMODE")) {
                        actionId = 55;
                        break;
                    }
                    break;
                case -1143515436:
                    if (action.equals("homebutton.intent.action.CUSTOM_KEY")) {
                        actionId = 18;
                        break;
                    }
                    break;
                case -1131846703:
                    if (action.equals("homebutton.intent.action.VOL_DOWN")) {
                        actionId = 62;
                        break;
                    }
                    break;
                case -1096969709:
                    if (action.equals("homebutton.intent.action.GOOGLE_NOW")) {
                        actionId = 65;
                        break;
                    }
                    break;
                case -1089240098:
                    if (action.equals("homebutton.intent.action.CUSTOM_KEY2")) {
                        actionId = 19;
                        break;
                    }
                    break;
                case -1072216187:
                    if (action.equals("homebutton.intent.action.NOTIFICATIONS")) {
                        actionId = 43;
                        break;
                    }
                    break;
                case -980565051:
                    if (action.equals("homebutton.intent.action.ACTION_SHELL_CMD")) {
                        actionId = 20;
                        break;
                    }
                    break;
                case -924713900:
                    if (action.equals("homebutton.intent.action.MIC_MUTE")) {
                        actionId = 40;
                        break;
                    }
                    break;
                case -885643986:
                    if (action.equals("homebutton.intent.action.TOGGLE_FLASHLIGHT")) {
                        actionId = 1;
                        break;
                    }
                    break;
                case -728213021:
                    if (action.equals("homebutton.intent.action.SPLITSCREEN")) {
                        actionId = 45;
                        break;
                    }
                    break;
                case -707124028:
                    if (action.equals("homebutton.intent.action.BRIGHT_DOWN")) {
                        actionId = 59;
                        break;
                    }
                    break;
                case -689277873:
                    if (action.equals("homebutton.intent.action.SOUNDMODE")) {
                        actionId = 54;
                        break;
                    }
                    break;
                case -547984759:
                    if (action.equals("homebutton.intent.action.ACTION_HOTSPOT")) {
                        actionId = 30;
                        break;
                    }
                    break;
                case -477837748:
                    if (action.equals("homebutton.intent.action.ASSIST")) {
                        actionId = 29;
                        break;
                    }
                    break;
                case -322167931:
                    if (action.equals("homebutton.intent.action.POWER_DIALOG")) {
                        actionId = 44;
                        break;
                    }
                    break;
                case -212645192:
                    if (action.equals("homebutton.intent.action.ACTION_AIRPLANE")) {
                        actionId = 32;
                        break;
                    }
                    break;
                case -186372581:
                    if (action.equals("homebutton.intent.action.VOLUME_MUTE")) {
                        actionId = 39;
                        break;
                    }
                    break;
                case -141115947:
                    if (action.equals("homebutton.intent.action.RECENTS")) {
                        actionId = 5;
                        break;
                    }
                    break;
                case 5185854:
                    if (action.equals("homebutton.intent.action.ROTATE")) {
                        actionId = 63;
                        break;
                    }
                    break;
                case 20453321:
                    if (action.equals("homebutton.intent.action.SCREENSHOT")) {
                        actionId = 52;
                        break;
                    }
                    break;
                case 20817247:
                    if (action.equals("homebutton.intent.action.SCREEN_OFF")) {
                        actionId = 2;
                        break;
                    }
                    break;
                case 24029579:
                    if (action.equals("homebutton.intent.action.SEARCH")) {
                        actionId = 28;
                        break;
                    }
                    break;
                case 49494229:
                    if (action.equals("homebutton.intent.action.TASKER")) {
                        actionId = 37;
                        break;
                    }
                    break;
                case 119493002:
                    if (action.equals("homebutton.intent.action.VOL_UP")) {
                        actionId = 61;
                        break;
                    }
                    break;
                case 160761524:
                    if (action.equals("homebutton.intent.action.ROTATE2")) {
                        actionId = 64;
                        break;
                    }
                    break;
                case 207617797:
                    if (action.equals("homebutton.intent.action.ACTION_DPAD_UP")) {
                        actionId = 48;
                        break;
                    }
                    break;
                case 237477773:
                    if (action.equals("homebutton.intent.action.ACTION_AUTOBRIGHTNESS_TOGGLE")) {
                        actionId = 60;
                        break;
                    }
                    break;
                case 239033647:
                    if (action.equals("homebutton.intent.action.ACTION_ZELLO_PTT")) {
                        actionId = 9;
                        break;
                    }
                    break;
                case 385975634:
                    if (action.equals("homebutton.intent.action.ACTION_DPAD_RIGHT")) {
                        actionId = 51;
                        break;
                    }
                    break;
                case 425173927:
                    if (action.equals("homebutton.intent.action.ACTION_SHUTTER")) {
                        actionId = 21;
                        break;
                    }
                    break;
                case 563643678:
                    if (action.equals("homebutton.intent.action.BT_TOGGLE")) {
                        actionId = 15;
                        break;
                    }
                    break;
                case 887407117:
                    if (action.equals("homebutton.intent.action.ACTION_SYSTEM_SETTINGS")) {
                        actionId = 57;
                        break;
                    }
                    break;
                case 1030176898:
                    if (action.equals("homebutton.intent.action.HEADSETHOOK")) {
                        actionId = 16;
                        break;
                    }
                    break;
                case 1163211239:
                    if (action.equals("homebutton.intent.action.CUSTOM_INTENT")) {
                        actionId = 17;
                        break;
                    }
                    break;
                case 1441834623:
                    if (action.equals("homebutton.intent.action.MEDIA_CONTROL")) {
                        actionId = 0;
                        break;
                    }
                    break;
                case 1534095548:
                    if (action.equals("homebutton.intent.action.ACTION_INVERT")) {
                        actionId = 56;
                        break;
                    }
                    break;
                case 1648943496:
                    if (action.equals("homebutton.intent.action.ACTION_MOBILE")) {
                        actionId = 31;
                        break;
                    }
                    break;
                case 1661430674:
                    if (action.equals("homebutton.intent.action.ACTION_APP_INFO")) {
                        actionId = 67;
                        break;
                    }
                    break;
                case 1718129869:
                    if (action.equals("homebutton.intent.action.ACTION_PASTE")) {
                        actionId = 25;
                        break;
                    }
                    break;
                case 1719734097:
                    if (action.equals("homebutton.intent.action.ACTION_HTTP_POST")) {
                        actionId = 12;
                        break;
                    }
                    break;
                case 1811776994:
                    if (action.equals("homebutton.intent.action.ACTION_SELECT")) {
                        actionId = 14;
                        break;
                    }
                    break;
                case 1899865406:
                    if (action.equals("homebutton.intent.action.ACTION_KEEP_SCREEN_ON")) {
                        actionId = 66;
                        break;
                    }
                    break;
                case 1925769610:
                    if (action.equals("homebutton.intent.action.BACK")) {
                        actionId = 4;
                        break;
                    }
                    break;
                case 1925962114:
                    if (action.equals("homebutton.intent.action.HOME")) {
                        actionId = 3;
                        break;
                    }
                    break;
                case 1926045697:
                    if (action.equals("homebutton.intent.action.KILL")) {
                        actionId = 38;
                        break;
                    }
                    break;
                case 1926101506:
                    if (action.equals("homebutton.intent.action.MENU")) {
                        actionId = 8;
                        break;
                    }
                    break;
                case 1926117052:
                    if (action.equals("homebutton.intent.action.MUTE")) {
                        actionId = 53;
                        break;
                    }
                    break;
                case 1926403000:
                    if (action.equals("homebutton.intent.action.WIFI")) {
                        actionId = 34;
                        break;
                    }
                    break;
                case 1928279719:
                    if (action.equals("homebutton.intent.action.ACTION_SCROLL_UP")) {
                        actionId = 26;
                        break;
                    }
                    break;
                case 1945400750:
                    if (action.equals("homebutton.intent.action.ACTION_SCROLL_DOWN")) {
                        actionId = 27;
                        break;
                    }
                    break;
                case 1951702668:
                    if (action.equals("homebutton.intent.action.ACTION_DPAD_DOWN")) {
                        actionId = 49;
                        break;
                    }
                    break;
                case 1951930865:
                    if (action.equals("homebutton.intent.action.ACTION_DPAD_LEFT")) {
                        actionId = 50;
                        break;
                    }
                    break;
            }
            // Where the platform offers one, an id maps to an AccessibilityService global action
            // code: 1 back, 3 recents, 4 notifications, 5 quick settings, 6 power dialog, 7 split
            // screen, 14 all apps, and 16 to 20 the D-pad up, down, left, right and center
            // actions.
            switch (actionId) {
                case 0:
                    // Play/pause (keycode 85) is always forwarded, while any other keycode is
                    // forwarded only while music plays. With keycode 87 and nothing playing, the
                    // branch returns silently. A missing extra reads as 0 and is forwarded only if
                    // music is playing.
                    if (isMusicPlaying() || intent.getIntExtra("mediaControlKeycode", 0) == 85) {
                        sendKeyPress(intent.getIntExtra("mediaControlKeycode", 0));
                        return;
                    }
                    return;
                case 1:
                    toggleFlashlight();
                    return;
                case 2:
                    turnScreenOff();
                    return;
                case 3:
                    goHome();
                    return;
                // Back and recents run on this instance, unlike the later global actions, which go
                // through serviceRef.
                case 4:
                    performGlobalAction(1);
                    return;
                case 5:
                    performGlobalAction(3);
                    return;
                case 6:
                    // getStringExtra yields null when the intent carries no gesture extra, and
                    // that null is passed on unchanged.
                    returnToPreviousApp(intent.getStringExtra("gesture"));
                    return;
                case 7:
                    toggleImmersiveMode();
                    return;
                case 8:
                    p3();
                    return;
                case 9:
                    triggerZelloPtt();
                    return;
                case 10:
                    // Helpers that depend on extras receive the whole intent and read what they
                    // need from it themselves.
                    openUrl(intent);
                    return;
                case 11:
                    sendHttpRequest(intent);
                    return;
                case 12:
                    sendHttpPost(intent);
                    return;
                case 13:
                    openInputMethodPicker();
                    return;
                case 14:
                    E3();
                    return;
                case 15:
                    toggleBluetooth();
                    return;
                case 16:
                    simulateHeadsetHook();
                    return;
                case 17:
                    launchPrefIntent(intent);
                    return;
                case 18:
                    sendCustomKey(intent);
                    return;
                case 19:
                    sendCustomKey2(intent);
                    return;
                case 20:
                    runShellCommand(intent);
                    return;
                case 21:
                    pressShutter();
                    return;
                case 22:
                    toggleVoiceTyping();
                    return;
                case 23:
                    copyText();
                    return;
                case 24:
                    cutText();
                    return;
                case 25:
                    s3();
                    return;
                case 26:
                    D3();
                    return;
                case 27:
                    C3();
                    return;
                case 28:
                    q3();
                    return;
                case 29:
                    k3();
                    return;
                case 30:
                    toggleHotspot();
                    return;
                case 31:
                    toggleMobileData();
                    return;
                case 32:
                    toggleAirplaneMode();
                    return;
                case 33:
                    toggleNfc();
                    return;
                case 34:
                    toggleWifi();
                    return;
                case 35:
                    z3();
                    return;
                case 36:
                    clearNotifications();
                    return;
                case 37:
                    sendGestureBroadcast(intent);
                    return;
                case 38:
                    killForegroundApp();
                    return;
                case 39:
                    // Below API 23 the mute action is skipped quietly; the other version-gated
                    // cases below behave the same way when the platform is older than their check.
                    if (Build.VERSION.SDK_INT >= 23) {
                        h3();
                        return;
                    }
                    return;
                case 40:
                    g3();
                    return;
                case 41:
                    sendSearchKey();
                    return;
                // Quick settings and notifications have no version check and reuse the shared call
                // after the switch, with codes 5 and 4.
                case 42:
                    service = (HomeButtonService) serviceRef.get();
                    globalAction = 5;
                    break;
                case 43:
                    service = (HomeButtonService) serviceRef.get();
                    globalAction = 4;
                    break;
                case 44:
                    // The power dialog needs API 21 and split screen needs API 24; on older
                    // releases the case returns before the service or code is set.
                    if (Build.VERSION.SDK_INT >= 21) {
                        service = (HomeButtonService) serviceRef.get();
                        globalAction = 6;
                        break;
                    } else {
                        return;
                    }
                case 45:
                    if (Build.VERSION.SDK_INT >= 24) {
                        service = (HomeButtonService) serviceRef.get();
                        globalAction = 7;
                        break;
                    } else {
                        return;
                    }
                case 46:
                    // The all-apps action exists only from API 31 and the D-pad actions only from
                    // API 33, so each is guarded; these call performGlobalAction directly and
                    // return instead of using the shared call.
                    if (Build.VERSION.SDK_INT >= 31) {
                        ((HomeButtonService) serviceRef.get()).performGlobalAction(14);
                        return;
                    }
                    return;
                case 47:
                    if (Build.VERSION.SDK_INT >= 33) {
                        ((HomeButtonService) serviceRef.get()).performGlobalAction(20);
                        return;
                    }
                    return;
                case 48:
                    if (Build.VERSION.SDK_INT >= 33) {
                        ((HomeButtonService) serviceRef.get()).performGlobalAction(16);
                        return;
                    }
                    return;
                // DPAD_DOWN sets only the service and breaks, so it depends on globalAction
                // keeping its starting value of 17; changing that initial value would silently
                // change what this action does.
                case 49:
                    if (Build.VERSION.SDK_INT >= 33) {
                        service = (HomeButtonService) serviceRef.get();
                        break;
                    } else {
                        return;
                    }
                case 50:
                    if (Build.VERSION.SDK_INT >= 33) {
                        ((HomeButtonService) serviceRef.get()).performGlobalAction(18);
                        return;
                    }
                    return;
                case 51:
                    if (Build.VERSION.SDK_INT >= 33) {
                        ((HomeButtonService) serviceRef.get()).performGlobalAction(19);
                        return;
                    }
                    return;
                case 52:
                    performScreenshot();
                    return;
                case 53:
                    toggleSilentMode();
                    return;
                case 54:
                    toggleRingerMode();
                    return;
                case 55:
                    toggleVibrateMode();
                    return;
                case 56:
                    if (Build.VERSION.SDK_INT >= 21) {
                        toggleColorInversion();
                        return;
                    }
                    return;
                case 57:
                    r3();
                    return;
                case 58:
                    adjustBrightness(true);
                    return;
                case 59:
                    adjustBrightness(false);
                    return;
                case 60:
                    toggleAutoBrightness();
                    return;
                case 61:
                    adjustVolume(true);
                    return;
                case 62:
                    adjustVolume(false);
                    return;
                case 63:
                    toggleAutoRotate();
                    return;
                case 64:
                    toggleAutoRotation();
                    return;
                case 65:
                    i3();
                    return;
                case 66:
                    // These two helpers receive whatever serviceRef currently holds as their
                    // Context, not this, so they see null once the reference has been cleared.
                    toggleScreenTimeoutSetting((Context) serviceRef.get());
                    return;
                case 67:
                    openAppDetails((Context) serviceRef.get());
                    return;
                // Reached for actionId -1, so unrecognised actions are ignored.
                default:
                    return;
            }
            // Only the quick settings, notifications, power dialog, split screen and D-pad down
            // branches get here; a null service throws here and is caught below.
            service.performGlobalAction(globalAction);
        } catch (Exception e) {
            // Errors are printed and dropped, so the caller gets no signal that the action failed.
            e.printStackTrace();
        }
    }

    public final native void N3();

    /**
     * Does nothing while enabled is true. When it is false, the pref_wg_screen_on preference
     * selects between two paths, and either can end in an upward swipe. str is matched by
     * substring against action names, so it must be non-null once enabled is false.
     */
    public final void wakeScreenSwipe(String str) {
        // Preference branch: it runs for any str and always swipes. For example, a str ending in
        // HOME calls b3 and then swipes, while a str ending in SCREEN_OFF skips b3 and swipes.
        if (!enabled && PrefUtils.getBoolean("pref_wg_screen_on")) {
            // The flashlight and screen-off actions skip the extra call before the swipe; every
            // other action makes it.
            if (!str.contains("TOGGLE_FLASHLIGHT") && !str.contains("SCREEN_OFF")) {
                b3();
            }
            // The shell input command drags from (100, 1200) to (100, 100) over 150 ms, an upward
            // swipe in screen pixels; the coordinates are fixed and are not scaled to the display
            // size.
            DeviceUtils.runCommand("input swipe 100 1200 100 100 150");
            return;
        }
        // Without the preference, only a screen-off action swipes. Testing enabled again here also
        // returns when the first condition failed only because enabled was true.
        if (enabled || !str.contains("SCREEN_OFF")) {
            return;
        }
        // Same fixed upward swipe as the preference branch, without the extra call.
        DeviceUtils.runCommand("input swipe 100 1200 100 100 150");
    }
}
