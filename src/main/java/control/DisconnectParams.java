/*
 * Mutable bag of four disconnect options. Each setter returns this, so calls can be chained, and
 * toString prints all four values.
 */
package control;

public class DisconnectParams
{
    /**
     * This is the only option that starts as true; callers must call
     * setCleanCompetitionFlag(false) to turn it off, while the other three start false.
     */
    public boolean cleanCompetitionFlag = true;
    public boolean redirect;
    public boolean reportTelemetry;
    public boolean sendLogoutMsg;

    public DisconnectParams() {
    }


    public DisconnectParams setCleanCompetitionFlag(boolean cleanCompetitionFlag) {
        this.cleanCompetitionFlag = cleanCompetitionFlag;
        return this;
    }

    public boolean isCleanCompetitionFlag() {
        return cleanCompetitionFlag;
    }

    public DisconnectParams setRedirect(boolean redirect) {
        this.redirect = redirect;
        return this;
    }

    public boolean isRedirect() {
        return redirect;
    }

    public DisconnectParams setReportTelemetry(boolean reportTelemetry) {
        this.reportTelemetry = reportTelemetry;
        return this;
    }

    public boolean isReportTelemetry() {
        return reportTelemetry;
    }

    public DisconnectParams setSendLogoutMsg(boolean sendLogoutMsg) {
        this.sendLogoutMsg = sendLogoutMsg;
        return this;
    }

    public boolean isSendLogoutMsg() {
        return sendLogoutMsg;
    }

    /**
     * Prints the options in a different order from the field declarations, and prints redirect
     * under the name "isRedirect".
     */
    public String toString() {
        StringBuilder purpose = new StringBuilder();
        purpose.append("DisconnectParams{");
        purpose.append("sendLogoutMsg=").append(sendLogoutMsg);
        purpose.append(", cleanCompetitionFlag=").append(cleanCompetitionFlag);
        purpose.append(", reportTelemetry=").append(reportTelemetry);
        purpose.append(", isRedirect=").append(redirect);
        purpose.append("}");
        return purpose.toString();
    }
}
