/*
 * Decides whether a local user's password is older than a configured number of days, and changes a
 * password after checking the old one and the confirmation. Both read the core user behind the
 * WSUser, so each user passed in must be a WSUserImp. Expiry checks stay off until
 * enablePasswordExpiration sets a non-negative limit.
 */
package com.peltetec.ws.integration.profserv.commons.sso.nonsdk;

import com.peltetec.ws.integration.profserv.commons.sso.SSOAuthenticator;
import com.peltetec.ws.sdkcore.user.WSUserImp;
import com.peltetec.ws.user.User;
import com.peltetec.wssdk.WSAuthenticatorException;
import com.peltetec.wssdk.user.WSUser;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Password expiration handling implemented on top of the core (non-SDK) user objects.
 */
public class NonSDK_PasswordExpiredHandler
{

  /**
   * Maximum password age in days, shared by all callers; -1 or any other negative value turns
   * expiry checks off.
   */
  private static int _HOW_MANY_DAYS = -1;

  public static void enablePasswordExpiration(int how_many_days_before_expiration)
  {
    _HOW_MANY_DAYS = how_many_days_before_expiration;
  }

  public static boolean isPasswordExpired(WSUser user)
  {
    // default to false
    if ( _HOW_MANY_DAYS < 0 )
    {
      return false;
    }
    // dont expire SSO users or an unknown (null) user
    if ( user == null || SSOAuthenticator.isSSOUser(user) )
    {
      return false;
    }

    Date lastModifiedDate = coreUser(user).getUserAuthenticationInfo().getPwdModDate();
    Date today = new Date();
    // Counts whole days since the last change. With a limit of 90, a password changed 91 days ago
    // gives 91 > 90 and is expired, while one changed 90 days ago is not.
    int daysBetween = Days.daysBetween(new DateTime(lastModifiedDate),new DateTime(today)).getDays();
    boolean expired = daysBetween > _HOW_MANY_DAYS;
    return  expired;
  }

  public static boolean updatePassword(WSUser user, String oldPassword, String newPassword, String confirmNewPassword)
  {
    String currentPassword = coreUser(user).getPassword();
    // The reuse check comes first, so sending the current password as both old and new reports
    // reuse. Every failure throws, so a return always means true.
    if ( currentPassword.equals(newPassword) )
    {
      throw new WSAuthenticatorException("Cannot re-use your current password!");
    }
    if (!currentPassword.equals(oldPassword) )
    {
      throw new WSAuthenticatorException("Old password is incorrect!");
    }
    if (!newPassword.equals(confirmNewPassword) )
    {
      throw new WSAuthenticatorException("New password is incorrect!");
    }
    user.setPassword(newPassword);

    return true;
  }


  /**
   * A WSUser of any other class makes this cast throw ClassCastException.
   */
  private static User coreUser (WSUser user)
  {
    return ((WSUserImp)user).getUser();
  }

}
