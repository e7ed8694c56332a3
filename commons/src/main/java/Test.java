/*
 * A main method that declares a WSAssetTask and a WSContext, leaves both null and returns.
 */
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.ais.WSAisException;
import com.peltetec.wssdk.asset.WSAssetTask;

public class Test {

   public static void main(String[] args) throws WSAisException {

    WSAssetTask task = null;

    WSContext context = null;

    }
}
