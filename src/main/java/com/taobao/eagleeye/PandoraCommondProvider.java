/*
 * Command provider exposing runtime switches for EagleEye: reading the class location, turning
 * business and rpc logging off or on, reading and setting the sampling interval, and exporting
 * indexes. The underscore-prefixed methods correspond to the command names listed in the help
 * text. Each one delegates to a static EagleEye call and returns either that call's value as a
 * string or OK after a change.
 */
package com.taobao.eagleeye;

import com.taobao.pandora.api.CommandProvider;
import com.taobao.pandora.common.domain.ModuleStatus;

@Deprecated
public class PandoraCommondProvider implements CommandProvider {
    private final static String OK           = "OK";
    /**
     * The text for setSamplingInterval states that values from 2 to 9999 mean one in x is sampled,
     * and that any other value means all are sampled.
     */
    private final static String HELP_MESSAGE = "pwd                     Get EagleEye location\r\n" //
                                             + "isBizOff                Check if biz log off\r\n" //
                                             + "turnBizOff              Turn biz log off\r\n" //
                                             + "turnBizOn               Turn biz log on\r\n" //
                                             + "isRpcOff                Check if rpc log off\r\n" //
                                             + "turnRpcOff              Turn rpc log off\r\n" //
                                             + "turnRpcOn               Turn rpc log on\r\n" //
                                             + "samplingInterval        Get sampling interval\r\n" //
                                             + "setSamplingInterval x   Set sampling interval to x\r\n" //
                                             + "                        ([2, 9999]: 1/x; other value: all sampled)\r\n" //
                                             + "indexes                 Export indexes\r\n";

    public String getHelp() {
        return HELP_MESSAGE;
    }

    /**
     * The application name is ignored, so every application gets the same help text.
     */
    public String getHelp(String appname) {
        return HELP_MESSAGE;
    }

    public String _pwd() {
        return EagleEye.CLASS_LOCATION;
    }

    public String _isBizOff() {
        return String.valueOf(EagleEye.isBizOff());
    }

    public String _turnBizOff() {
        EagleEye.turnBizOff();
        return OK;
    }

    public String _turnBizOn() {
        EagleEye.turnBizOn();
        return OK;
    }

    public String _isRpcOff() {
        return String.valueOf(EagleEye.isRpcOff());
    }

    public String _turnRpcOff() {
        EagleEye.turnRpcOff();
        return OK;
    }

    /**
     * Not listed in the help text, and it returns null.
     */
    public ModuleStatus _status() {
        return null;
    }

    public String _turnRpcOn() {
        EagleEye.turnRpcOn();
        return OK;
    }

    public String _samplingInterval() {
        return String.valueOf(EagleEye.getSamplingInterval());
    }

    /**
     * Input that is not an integer, such as "abc", returns the NumberFormatException message
     * instead of OK, and an exception thrown by setSamplingInterval is reported the same way.
     */
    public String _setSamplingInterval(String interval) {
        try {
            int v = Integer.parseInt(interval);
            EagleEye.setSamplingInterval(v);
            return OK;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    public String _indexes() {
        return EagleEye.exportIndexes();
    }
}
