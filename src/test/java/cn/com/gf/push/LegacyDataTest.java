/*
 * Seeds the app's private storage with data in an older layout, runs init, and checks what
 * survives. A JSON PNS.config must resume the server session with its regId and uid and then be
 * deleted. A version-1 Message.db row must still be readable and count as unread.
 */
package cn.com.gf.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/**
 * What an older version of the library left behind: the PNS.config file and Message.db version 1.
 */
public class LegacyDataTest extends PushTestBase {

    @Test
    public void legacyConfigIsMigratedAndTheSessionResumes() throws Exception {
        // Mode 0 is Context.MODE_PRIVATE, the app's own files directory, where getFileStreamPath
        // looks below.
        try (FileOutputStream out = app.openFileOutput("PNS.config", 0)) {
            out.write(("{\"enable\":true,\"appId\":\"app1\",\"clientKey\":\"key1\",\"appVer\":\"1.0.0\","
                    + "\"regId\":\"legacy-regid-01\",\"uid\":\"carol\",\"current\":\"bind\"}").getBytes(StandardCharsets.UTF_8));
        }

        PushService.init(app, true, 0, "1.0.0");
        // The server only lists this regId with uid carol if the client logged in with the
        // migrated values instead of registering anew.
        assertTrue(await(() -> server.command("dump").contains("device legacy-regid-01 appid=app1 uid=carol")));
        assertEquals("legacy-regid-01", PushService.getRegId());
        assertEquals("carol", PushService.getUid());
        assertFalse(app.getFileStreamPath("PNS.config").exists());
    }

    @Test
    public void messageDbVersion1IsUpgraded() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("Message.db"), null);
        db.execSQL("CREATE TABLE pushmessage (mid TEXT PRIMARY KEY, channel TEXT, pushAt INTEGER, click INTEGER, data TEXT)");
        ContentValues row = new ContentValues();
        row.put("mid", "old-0001");
        row.put("channel", "def");
        row.put("pushAt", 1000L);
        row.put("click", 0);
        row.put("data", "{\"mid\":\"old-0001\",\"content\":\"kept\"}");
        db.insert("pushmessage", null, row);
        // The version is set to 1 so that init finds a database of the old schema and must upgrade
        // it.
        db.setVersion(1);
        db.close();

        PushService.init(app, true, 0, "1.0.0");
        List<PushMessage> messages = PushService.getAllMessages(0, 10);
        assertEquals(1, messages.size());
        assertEquals("kept", messages.get(0).getData().get("content"));
        // The seeded row has click 0, so after the upgrade it is the one unread message.
        assertEquals(1, PushService.getUnreadMessages(0, 10).size());
    }
}
