/*
 * Fetches device advertising identifiers (AAID, OAID, VAID) through MdidSdkHelper and keeps the
 * first outcome in static fields for callers to poll. Init loads the native msaoaidsec library.
 * GetID applies the certificate and timeout on its first call only, records which identifiers are
 * wanted and calls DoGetID, which starts the SDK with a listener. Both the InitSdk return-code
 * switch and the listener end in SetResult, which stores the outcome and sets _hasResult. Callers
 * then check HasResult before reading Aaid, Oaid, Vaid, Result and ExtInfo; Result is null on full
 * success and otherwise holds an error text.
 */
package com.brarotra;

import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.unity3d.player.UnityPlayer;

public class OaidGetter {

    private static final String TAG = "OaidGetter";

    /**
     * Starts true, so every message before the first GetID is logged; GetID replaces it with its
     * debug argument, but only on its first call.
     */
    private static boolean _debug = true;
    /**
     * True until the first GetID finishes its one-time setup; later calls skip InitCert and
     * setGlobalTimeout and ignore their certPath, debug and timeout arguments.
     */
    private static boolean _init = true;
    /**
     * Holds what InitCert returned; stays false if InitCert threw.
     */
    private static boolean _certInited;
    /**
     * Set when InitSdk reports that the result will come through the listener; DoGetID starts no
     * new request while it is set, and SetResult clears it.
     */
    private static boolean _waitingCallback;
    /**
     * Nothing clears this once it is set. The first result stays fixed for the rest of the
     * process. It is set after the identifiers, so a caller that sees it true also sees them.
     */
    private static volatile boolean _hasResult;

    /**
     * Which identifiers the request asks for, taken from the flags of the latest GetID call; the
     * listener reads them when it fires to decide which getters to call.
     */
    private static boolean _getAaid;
    private static boolean _getOaid;
    private static boolean _getVaid;
    /**
     * Outcome fields, written only by SetResult; each identifier stays null before any result,
     * when it was not requested, or when its getter threw.
     */
    private static String _aaid;
    private static String _oaid;
    private static String _vaid;
    private static String _result;
    private static String _extInfo;

    public static boolean HasResult()
    {
        return _hasResult;
    }

    public static String Aaid()
    {
        return _aaid;
    }

    public static String Oaid()
    {
        return _oaid;
    }

    public static String Vaid()
    {
        return _vaid;
    }

    /**
     * Null when InitSdk succeeded and every requested getter returned; otherwise an error text,
     * with getter failures joined by newlines.
     */
    public static String Result()
    {
        return _result;
    }

    public static String ExtInfo()
    {
        return _extInfo;
    }


    /**
     * A load failure is only logged and not remembered, so GetID goes ahead either way.
     */
    public static void Init() {
        try
        {
            System.loadLibrary("msaoaidsec");
        	Log("System.loadLibrary(\"msaoaidsec\") success");
        }
        catch(Throwable e)
        {
        	Log("System.loadLibrary(\"msaoaidsec\") throws " + e.getLocalizedMessage());
        }
    }

    /**
     * get aaid/oaid/vaid
     * @param certPath certificate passed to MdidSdkHelper.InitCert
     * @param debug log via adb(logcat) when true
     * @param timeout global sdk timeout in milliseconds
     * @param flags bit mask: 1 => aaid, 2 => oaid, 4 => vaid
     */
    public static void GetID(String certPath, boolean debug, int timeout, int flags) {
        Log(String.format(
                "GetOaid %d debug=%b timeout=%dms _init=%b",
                0,
                debug,
                timeout,
                _init));

        // One-time setup. Each step's failure is caught separately, so a throwing InitCert still
        // lets the timeout be set, and _init is cleared whether or not either step succeeded.
        if (_init) {
            _debug = debug;
            try {
                _certInited = MdidSdkHelper.InitCert(UnityPlayer.currentActivity, certPath);
                Log(String.format("MdidSdkHelper.InitCert success: %b", _certInited));
            }
            catch(Exception e) {
                if(_debug)
                    Log(String.format("MdidSdkHelper.InitCert throws %s", e.getLocalizedMessage()));
            }

            try {
                MdidSdkHelper.setGlobalTimeout(timeout);
                Log(String.format("MdidSdkHelper.setGlobalTimeout(%d) success", timeout));
            } catch (Exception e) {
                Log(String.format("MdidSdkHelper.setGlobalTimeout(%d) throws %s", timeout, e.getLocalizedMessage()));
            }

            _init = false;
        }

        // Each bit is tested on its own. For example, flags=5 (binary 101) asks for AAID and VAID
        // but not OAID. These fields are overwritten even when DoGetID then quits.
        _getAaid = (flags & 1) > 0;
        _getOaid = (flags & 2) > 0;
        _getVaid = (flags & 4) > 0;

        Log(String.format("DoGetID begin: getAaid=%b getOaid=%b getVaid=%b", _getAaid , _getOaid , _getVaid));

        DoGetID();

    }


    /**
     * Starts at most one SDK request at a time, and none once a result exists. After the first
     * result, whether success or failure, later GetID calls return without asking again.
     */
    private static void DoGetID() {
        if(_waitingCallback || _hasResult) {
            Log(String.format("DoGetID quit: _waitingCallback=%b _hasResult=%b", _waitingCallback, _hasResult));
            return;
        }

        try {
            int errCode = MdidSdkHelper.InitSdk(UnityPlayer.currentActivity,
                    _debug,
                    _getOaid,
                    _getVaid,
                    _getAaid,
                    new IIdentifierListener() {
                        @Override
                        public void onSupport(IdSupplier idSupplier) {
                            // Each requested identifier is read in its own try block, so one
                            // failing getter does not lose the others. Failures are chained into
                            // one message: if getAAID throws X and getVAID throws Y, exception
                            // ends up as the onSupport prefix, then the AAID line, then the VAID
                            // line.
                            if(idSupplier == null)
                                SetResult(null, null, null, "IIdentifierListener.onSupport idSupplier is null" , null);
                            else {
                                String exception = null;
                                String errMsg = "IIdentifierListener.onSupport";
                                String extInfo = null;

                                String aaid = null ;
                                if(_getAaid) {
                                    try {
                                        aaid = idSupplier.getAAID();
                                    } catch (Exception e) {
                                        exception = String.format("%s\nidSupplier.getAAID throws %s", errMsg, e.getLocalizedMessage());
                                    }
                                }

                                String oaid = null ;
                                if(_getOaid) {
                                    try {
                                        oaid = idSupplier.getOAID();
                                    } catch (Exception e) {
                                        // Continues the existing chain if an earlier getter
                                        // failed; otherwise it starts from the plain onSupport
                                        // prefix.
                                        errMsg = exception != null ? exception : errMsg;
                                        exception = String.format("%s\nidSupplier.getOAID throws %s", errMsg, e.getLocalizedMessage());
                                    }
                                }

                                String vaid = null ;
                                if(_getVaid) {
                                    try {
                                        vaid = idSupplier.getVAID();
                                    } catch (Exception e) {
                                        errMsg = exception != null ? exception : errMsg;
                                        exception = String.format("%s\nidSupplier.getVAID throws %s", errMsg, e.getLocalizedMessage());
                                    }
                                }

                                try {
                                    // extInfo is filled whether or not an identifier getter
                                    // failed; if isSupported or isLimited throws, it holds that
                                    // error text instead.
                                    extInfo = String.format("isSupported=%b isLimited=%b", idSupplier.isSupported(), idSupplier.isLimited());
                                }
                                catch(Exception e)
                                {
                                    extInfo = String.format("formating ext info throws: %s", e.getLocalizedMessage());
                                }

                                // A null exception here means every requested getter returned, so
                                // Result() will be null.
                                SetResult(aaid, oaid, vaid, exception, extInfo);
                            }
                        }
                    });

            // Only the delayed-result code leaves the request open. The RESULT_OK case stores
            // nothing here and leaves _hasResult false until the listener calls SetResult. Every
            // other code ends the request with an error text that carries the code.
            switch (errCode)
            {
                case 1008614: // INIT_ERROR_RESULT_DELAY: result arrives through the listener
                {
                    _waitingCallback = true;
                    break;
                }

                case 1008612:
                    SetResult(null, null, null, String.format("DoGetOaid MdidSdkHelper.InitSdk returns error %d: INIT_ERROR_DEVICE_NOSUPPORT", errCode), null);
                    break;

                case 1008613:
                    SetResult(null, null, null, String.format("DoGetOaid MdidSdkHelper.InitSdk returns error %d: INIT_ERROR_LOAD_CONFIGFILE", errCode), null);
                    break;

                case 1008611:
                    SetResult(null, null, null, String.format("DoGetOaid MdidSdkHelper.InitSdk returns error %d: INIT_ERROR_MANUFACTURER_NOSUPPORT", errCode), null);
                    break;

                case 1008610: // INIT_ERROR_RESULT_OK
                    break;

                case 1008616:
                    SetResult(null, null, null, String.format("DoGetOaid MdidSdkHelper.InitSdk returns error %d: INIT_ERROR_CERT_ERROR", errCode), null);
                    break;

                case 1008615:
                    SetResult(null, null, null, String.format("DoGetOaid MdidSdkHelper.InitSdk returns error %d: INIT_ERROR_SDK_CALL_ERROR", errCode), null);
                    break;

                default:
                    SetResult(null, null, null, String.format("DoGetOaid MdidSdkHelper.InitSdk returns unknown error %d", errCode), null);
                    break;
            }
        }
        catch(Exception e)
        {
            // A throwing InitSdk is also stored as the final result, so no later GetID retries the
            // request.
            SetResult(null, null, null, String.format("DoGetOaid MdidSdkHelper.InitSdk throws: %s", e.getLocalizedMessage()), null);
        }
    }


    /**
     * Keeps only the first outcome; any later call is logged and then dropped.
     */
    private static void SetResult(String aaid, String oaid, String vaid, String result, String extInfo) {
        Log(String.format("SetResult aaid=%s oaid=%s vaid=%s result=%s extInfo=%s", aaid, oaid, vaid, result, extInfo));
        if (_hasResult) {
            Log("SetResult quit _hasResult is true");
            return;
        }

        // Clears the wait flag set for the delayed-result case, so the request no longer counts as
        // pending.
        _waitingCallback = false;
        _aaid = aaid;
        _oaid = oaid;
        _vaid = vaid;
        _result = result;
        _extInfo = extInfo;
        _hasResult = true;
        Log("SetResult finish");
    }

    /**
     * The message is formatted by the caller before this check, so formatting happens even when
     * nothing is printed.
     */
    private static void Log(String msg) {
        if(_debug) {
            Log.d(TAG, msg);
        }
    }


}
