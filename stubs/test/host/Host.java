// Wires the host stand-ins into Robolectric's application: the call log and contacts providers,
// the documents tree behind the folder picker, and a fresh Drive server as drive.api. The
// microphone shadow is registered in robolectric.properties.
package host;

import android.content.pm.ProviderInfo;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public final class Host {
    public static DriveServer drive;

    private Host() {}

    public static void install() throws Exception {
        ProviderInfo phone = new ProviderInfo();
        phone.authority = CallLog.AUTHORITY + ";" + ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(Phone.class).create(phone);
        Tree.folder = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(),
                "storage/Calls");
        Tree.folder.mkdirs();
        ProviderInfo tree = new ProviderInfo();
        tree.authority = Tree.AUTHORITY;
        tree.exported = tree.grantUriPermissions = true;
        tree.readPermission = tree.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Tree.class).create(tree);
        if (drive != null) drive.stop();
        drive = new DriveServer();
        System.setProperty("drive.api", drive.base);
    }
}
