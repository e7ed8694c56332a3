// Stand-in for the host SDK's WSContextManager: runs work as a user in a recorded transaction (see README: stubs/).
package com.peltetec.wssdk;

import com.peltetec.ws.sdkcore.WSContextImp;
import com.peltetec.ws.sdkcore.user.WSUserImp;
import com.peltetec.wssdk.user.WSUser;
import host.Store;

public class WSContextManager {
    /** Runs r with a context for the parent's user; true commits, false rolls back. */
    public static boolean run(WSContext parent, WSRunnable r) {
        return Store.get().runTransaction(((WSContextImp) parent).getWsContext(), r);
    }

    /** Checks the credentials against the store and runs r as that user; bad credentials throw. */
    public static boolean runAsUser(String name, String password, WSRunnable r) {
        for (WSUser u : Store.get().users)
            if (u.getUserName().equals(name) && ((WSUserImp) u).getUser().getPassword().equals(password))
                return Store.get().runTransaction(Store.get().openSession((WSUserImp) u), r);
        throw new WSRuntimeException("Login failed for user " + name);
    }

    /** Runs r as the user of that session token. */
    public static boolean runWithToken(String token, WSRunnable r) {
        com.peltetec.ws.WSContext context = Store.get().session(token);
        if (context == null) throw new WSRuntimeException("Unknown session token");
        return Store.get().runTransaction(context, r);
    }
}
