/* Stand-in for the SIX TIM API (card terminal SDK): settings a terminal is created with. */
package com.six.timapi;

import com.six.timapi.constants.ConnectionMode;
import com.six.timapi.constants.Guides;

import java.util.EnumSet;

public class TerminalSettings {
    ConnectionMode connectionMode;
    String connectionIPString;
    int connectionIPPort;
    String integratorId;
    boolean fetchBrands;
    boolean autoCommit = true;
    boolean tipAllowed;
    boolean dcc;
    EnumSet<Guides> guides = EnumSet.of(Guides.RETAIL);
    boolean autoShiftManagement;
    boolean partialApproval;
    String logDir;

    public void setConnectionMode(ConnectionMode connectionMode) { this.connectionMode = connectionMode; }
    public void setConnectionIPString(String connectionIPString) { this.connectionIPString = connectionIPString; }
    public void setConnectionIPPort(int connectionIPPort) { this.connectionIPPort = connectionIPPort; }
    public void setIntegratorId(String integratorId) { this.integratorId = integratorId; }
    public void setFetchBrands(boolean fetchBrands) { this.fetchBrands = fetchBrands; }
    /** With auto-commit (the default) an approved transaction is booked without commitAsync. */
    public void setAutoCommit(boolean autoCommit) { this.autoCommit = autoCommit; }
    public boolean getAutoCommit() { return autoCommit; }
    /** Without it (the default) a transaction with a non-zero tip fails with TIP_NOT_ALLOWED. */
    public void setTipAllowed(boolean tipAllowed) { this.tipAllowed = tipAllowed; }
    public boolean getTipAllowed() { return tipAllowed; }
    public void setDcc(boolean dcc) { this.dcc = dcc; }
    public void setGuides(EnumSet<Guides> guides) { this.guides = guides; }
    public void setAutoShiftManagement(boolean autoShiftManagement) { this.autoShiftManagement = autoShiftManagement; }
    public void setPartialApproval(boolean partialApproval) { this.partialApproval = partialApproval; }
    /** Directory for the TimApi-*.log files; null logs nowhere. */
    public void setLogDir(String logDir) { this.logDir = logDir; }
    public String getLogDir() { return logDir; }
}
