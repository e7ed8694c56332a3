package com.peltetec.ws.integration.profserv.commons.sso;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.user.WSUser;
import com.peltetec.wssdk.user.WSUserType;

import java.util.UUID;

/**
 * This represents an SSO User. It can be logged into and use WS.
 *
 * @see com.peltetec.wssdk.user.WSUser
 */
public class SSOUser
{
	private static final boolean DEBUG = true;
	/**
	 * This is a test user only
	 */
	public static final SSOUser TEST_USER = new SSOUser("123test_id", "123sso-test", "sso@sso-test.example", "My", "123SSO User", "Translator");

	/**
	 * A blank user object that is invalid
	 */
	public static final SSOUser NONE = new SSOUser();

	/**
	 * The cached WS user
	 */
	private WSUser cachedUser = null;

	private String id;
	private String userName;
	private String firstName;
	private String lastName;
	private String email;
	private String userType;

	private SSOUser()
	{
	}

	private SSOUser(SSOUser clone)
	{
		this.id = clone.id;
		this.userName = clone.userName;
		this.email = clone.email;
		this.firstName = clone.firstName;
		this.lastName = clone.lastName;
		this.userType = clone.userType;
	}

	/**
	 * Creates a new SSO user that is represented by this existing WS user.
	 *
	 * @param existingUser The existing user to attach to.
	 */
	public SSOUser(WSUser existingUser)
	{
		this(
				existingUser.getAttribute("ssoId"),
				existingUser.getUserName(),
				existingUser.getEmail(),
				existingUser.getFirstName(),
				existingUser.getLastName(),
				existingUser.getUserType().getName()
		);
	}

	/**
	 * Creates a new SSO user object.
	 *
	 * @param id        The user's ID.
	 * @param userName  The user's userName.
	 * @param email     The user's email.
	 * @param firstName The user's first name.
	 * @param lastName  The user's last name.
	 * @param userType  The user's type - Translator, Coordinator, etc.
	 */
	public SSOUser(String id, String userName, String email, String firstName, String lastName, String userType)
	{
		this.id = id;
		this.userName = userName;
		this.email = email;
		this.firstName = firstName;
		this.lastName = lastName;
		this.userType = userType;
	}

	/**
	 * This will update the information in the user object to reflect the user's
	 * available to WS.  It should only be called before logging in, and only after
	 * this user has been authenticated.
	 */
	public boolean update(WSContext context, WSUser ssoUser)
	{
		ssoUser.setAttribute("isSSO", "true");
		ssoUser.setAttribute("ssoId", this.id);
		ssoUser.setFirstName(this.getFirstName());
		ssoUser.setLastName(this.getLastName());
		ssoUser.setEmail(this.getEmail());
		//Set an unguessable random password - force SSO use
		ssoUser.setPassword(getGeneratedPassword());
		if (!userType.equals(ssoUser.getUserType().getName()))
		{
			WSUserType uType = context.getUserManager().getUserType(userType);
			ssoUser.setUserType(uType);
		}

		return true;
	}

	/**
	 * This will get the WS user that is attached to the given SSO credentials.
	 *
	 * @param context The context to use.
	 * @return An existing user, or a new user if one isn't found.
	 */
	public WSUser getUser(WSContext context)
	{
		//Check for caching
		if (cachedUser != null)
		{
			return cachedUser;
		}
		WSUser ret = null;

		if (!isValid())
		{
			throw new IllegalArgumentException("Invalid SSO user!");
		}

		//First, try to find a direct match.
		WSUser user = context.getUserManager().getUser(this.userName);
		//Okay, check for a direct match of names, matching SSO ID (if any) concicidentally
		if (id == null || user == null || !id.equals(user.getAttribute("ssoId")))
		{
			//Check all users - best bet is that we already have an SSO user here
			for (WSUser searchUser : context.getUserManager().getUsers())
			{
				if (id != null && id.equals(searchUser.getAttribute("ssoId")))
				{
					ret = searchUser;
					break;
				}
			}
			if (ret == null)
			{
				ret = user;
			}
		}
		else
		{
			ret = user;
		}

		if (ret == null)
		{
			ret = context.getUserManager().createUser(this.getUserName(), getGeneratedPassword(), this.getFirstName(), this.getLastName(),
					context.getUserManager().getUserType("Translator"));
		}

		update(context, ret);
		return ret;
	}

	/**
	 * This will reset the user's generated password to something new, generating that as well.
	 *
	 * @param context A context in which to create the user.
	 * @return The newly generated password associated with this user (if any).
	 */
	public String resetPassword(WSContext context)
	{
		String password = getGeneratedPassword(true);
		WSUser user = getUser(context);
		user.setAttribute("sso_hash", password);
		return password;
	}

	/**
	 * The currently cached password, if generated for this user.
	 */
	private String cachedPassword = null;

	/**
	 * This generates a new random password for this user.
	 *
	 * @return The generated password.
	 */
	public String getGeneratedPassword()
	{
		return getGeneratedPassword(false);
	}

	/**
	 * This generates a new random password for this user.
	 *
	 * @param alwaysNew Not used; a new password is generated on every call.
	 * @return The new password for this user.
	 */
	public String getGeneratedPassword(boolean alwaysNew)
	{
		return UUID.randomUUID().toString().replace("-", "");
	}


	/**
	 * Checks to see if the user is a valid user or not.
	 *
	 * @return <code>true</code> if the user is valid; <code>false</code> otherwise
	 */
	public boolean isValid()
	{
		return id != null && userName != null && firstName != null && lastName != null;
	}

	public String getId()
	{
		return id;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getEmail()
	{
		return email;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public String getUserType()
	{
		return userType;
	}

	@Override
	public String toString()
	{
		return "SSOUser{" +
				"id='" + id + '\'' +
				", userName='" + userName + '\'' +
				", firstName='" + firstName + '\'' +
				", lastName='" + lastName + '\'' +
				", email='" + email + '\'' +
				", userType='" + userType + '\'' +
				'}';
	}
}
