// Stand-in for the host server's internal password information of a user (see README: stubs/).
package com.peltetec.ws.user;

import java.util.Date;

public class UserAuthenticationInfo {
    private Date pwdModDate;

    public Date getPwdModDate() { return pwdModDate; }

    public void setPwdModDate(Date pwdModDate) { this.pwdModDate = pwdModDate; }
}
