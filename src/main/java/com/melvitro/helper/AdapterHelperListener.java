/*
 * Callback contract: archive host lookup, a notification taking aeTitle, HL7 forward mappings and
 * HL7 connections by ip.
 */
package com.melvitro.helper;

import java.util.ArrayList;

public interface AdapterHelperListener {

    public String getArchiveDeviceHost();

    public void notifyForwardManag(String aeTitle);

    public ArrayList getHl7ForwardMapFor(String message, String sendTo);

    public Object getHl7Connection(String ip);


}
