/*
 * Tests media backup and restore end to end. Three files written to the emulated memory card are
 * marked, uploaded to the server, refused when picked a second time, and then two of them are
 * deleted and restored byte for byte. A second test feeds the upload reply reader bodies that have
 * text before or after its marker. bytes builds known file content from a seed, and mark walks the
 * media screen to mark one file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** Media files: picked, backed up and restored. */
public class MediaTest {

    @After
    public void stop() {
        Phone.stop();
    }

    static byte[] bytes(int seed) {
        byte[] b = new byte[3000];
        for (int i = 0; i < b.length; i++) {
            // Each byte is i*seed cast to byte: seed 7 gives 0, 7, 14 and so on, wrapping past
            // 127, so different seeds give different files for the byte comparisons.
            b[i] = (byte) (i * seed);
        }
        return b;
    }

    /** Marks the first file of media row n (0 images, 1 audio, 2 video) of the media screen. */
    static void mark(int row) throws Exception {
        // Must start on the media screen; the row chooses images, audio or video, and FIRE opens
        // that file list.
        Phone.waitText("Upload media files");
        for (int i = 0; i < row; i++) {
            Phone.keys(Integer.valueOf(Phone.DOWN));
        }
        Phone.keys(Integer.valueOf(Phone.FIRE));
        Phone.waitText("file:///root1/");
        // FIRE marks the first listed file, and RIGHT goes back to the media screen for the next
        // mark.
        Phone.keys(Integer.valueOf(Phone.FIRE), Integer.valueOf(Phone.RIGHT));
    }

    @Test
    public void pickedFilesAreBackedUpThenKnownAndRestoredByteForByte() throws Exception {
        Phone.newRun();
        File card = new File(Phone.home, ".microemulator/filesystem/root1");
        Files.write(new File(card, "photo.jpg").toPath(), bytes(7));
        Files.write(new File(card, "song.mp3").toPath(), bytes(11));
        Files.write(new File(card, "clip.3gp").toPath(), bytes(13));
        Phone.start();
        Phone.signIn("0501234567", "secret", true);
        Phone.waitText("By accepting");
        Phone.keys(Integer.valueOf(Phone.RIGHT));
        Phone.menuRow(2);
        Phone.waitText("to subscribe");
        Phone.keys(Integer.valueOf(Phone.RIGHT));

        mark(0);
        mark(1);
        mark(2);
        String counts = Phone.waitText("Images(1)");
        assertTrue(counts, counts.indexOf("Audio(1)") != -1 && counts.indexOf("Video(1)") != -1);
        Phone.option(1);
        String report = Phone.waitText("files: 3");
        // Three files of 3000 bytes make 9000 bytes; 9000/1024 is about 8.79, which the report
        // must show cut down to 8.7KB.
        assertTrue(report, report.indexOf("size: 8.7KB") != -1);
        for (int i = 1; i <= 3; i++) {
            // The server stores the uploads as F1 to F3 in the account's files folder, each
            // holding all 3000 bytes.
            byte[] stored = Files.readAllBytes(new File(Phone.run, "server/users/0501234567/files/F" + i).toPath());
            assertEquals(3000, stored.length);
        }

        // a second pick: files sent once cannot be marked again
        Phone.keys(Integer.valueOf(Phone.RIGHT));
        Phone.waitText("Upload media files");
        Phone.keys(Integer.valueOf(Phone.RIGHT));
        Phone.waitText("Discard file selection?");
        Phone.keys(Integer.valueOf(Phone.LEFT));
        Phone.menuRow(2);
        Phone.waitText("Upload media files");
        Phone.keys(Integer.valueOf(Phone.FIRE));
        Phone.waitText("photo.jpg");
        Phone.keys(Integer.valueOf(Phone.FIRE));
        // FIRE on a file already sent must leave the selection empty.
        assertEquals(0, AppState.selectedFiles.size());

        // Only two files are deleted, so the report must count 2 media files restored; the video
        // stays on the card.
        new File(card, "photo.jpg").delete();
        new File(card, "song.mp3").delete();
        Phone.keys(Integer.valueOf(Phone.RIGHT));
        Phone.waitText("Upload media files");
        Phone.keys(Integer.valueOf(Phone.RIGHT));
        Phone.menuRow(3);
        Phone.waitText("Image files");
        Phone.keys(Integer.valueOf(Phone.LEFT));
        report = Phone.waitText("restored");
        assertTrue(report, report.indexOf("2 media files") != -1);
        assertArrayEquals(bytes(7), Files.readAllBytes(new File(card, "photo.jpg").toPath()));
        assertArrayEquals(bytes(11), Files.readAllBytes(new File(card, "song.mp3").toPath()));
    }

    /** A file's upload reply is read from its marker on, whatever comes before it. */
    @Test
    public void uploadReplyIsReadFromItsMarker() throws Exception {
        Phone.newRun();
        Phone.start();
        // The change's key ties it to the UploadResponse below, which sets its serverId from the
        // reply.
        PendingChange change = new PendingChange("", "", "file:///root1/a.jpg", "", 448, 0, 1);
        FolderList.pendingChanges.addElement(change);
        // a blank line before the marker and the free space after the id
        AppState.http.responseBody = "\r\n#WL_VALID_RESPONSE#\r\nF12\r\nFS=5".getBytes("UTF-8");
        new UploadResponse(new DownloadContext(null), change.key).start(null);
        assertEquals("F12", change.serverId);
        // text before the marker and nothing after it
        AppState.http.responseBody = "OK #WL_VALID_RESPONSE#".getBytes("UTF-8");
        // No assertion here: a body with nothing after the marker must simply be read without an
        // exception.
        new UploadResponse(new DownloadContext(null), change.key).start(null);
        // Cleared because pendingChanges is static and would otherwise carry over into later
        // tests.
        FolderList.pendingChanges.removeAllElements();
    }
}
