package com.lenovo.leos.cloud.lcp.file.impl.simple;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.file.entity.Entity;
import com.lenovo.leos.cloud.lcp.file.entity.FileEntity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import host.cloud.CloudServer;
import host.cloud.ObjectStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import host.AppProcessRunner;

@RunWith(AppProcessRunner.class)
public class LCPFileAPIImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        host.signIn("files@example.com", "secret");
    }

    @Test
    public void filesUploadedInOneBatchDownloadByTheirKeys() throws Exception {
        byte[] small = "a small file".getBytes("UTF-8");
        byte[] large = new byte[300 * 1024];
        for (int i = 0; i < large.length; i++) {
            large[i] = (byte) (i * 31);
        }
        LCPFileAPIImpl<Entity<SimpleMetaInfo>> api = LCPFileAPIImpl.getInstance(host.app, "bucket" + System.nanoTime());

        BatchResult uploaded = api.batchUpload(listener, Arrays.<Entity<SimpleMetaInfo>>asList(
                new FileEntity<SimpleMetaInfo>(file("small.txt", small), "text/plain"),
                new FileEntity<SimpleMetaInfo>(file("large.bin", large), "application/octet-stream")));

        assertEquals(0, uploaded.getResult());
        assertEquals(2, uploaded.getResultList().size());
        assertEquals(large.length, uploaded.getResultList().get(1).getLength());
        List<String> keys = new ArrayList<String>();
        for (BatchResult.ResultObject o : uploaded.getResultList()) {
            keys.add(o.getPath().substring(o.getPath().lastIndexOf('/') + 1));
        }

        final Map<String, byte[]> downloaded = new LinkedHashMap<String, byte[]>();
        assertEquals(0, api.batchDownload(keys, listener, (key, bytes) -> downloaded.put(key, bytes)));

        assertEquals(keys, new ArrayList<String>(downloaded.keySet()));
        assertArrayEquals(small, downloaded.get(keys.get(0)));
        assertArrayEquals(large, downloaded.get(keys.get(1)));
        assertEquals(2, finished);
    }

    @Test
    public void aConfigurationThatIsNotJsonIsFetchedAgainOnTheNextUpload() throws Exception {
        host.server.route("rpcp001", "v2/netdisk/config", true, request -> CloudServer.Response.text("busy"));
        LCPFileAPIImpl<Entity<SimpleMetaInfo>> api = LCPFileAPIImpl.getInstance(host.app, "bucket" + System.nanoTime());
        List<Entity<SimpleMetaInfo>> files = Arrays.<Entity<SimpleMetaInfo>>asList(
                new FileEntity<SimpleMetaInfo>(file("note.txt", "a note".getBytes("UTF-8")), "text/plain"));
        assertNotEquals(0, api.batchUpload(listener, files).getResult());

        // The store serves its configuration again, with new developer keys.
        new ObjectStore(host.server);

        assertEquals(0, api.batchUpload(listener, files).getResult());
    }

    /** Counts the finished transfers, as a screen's progress listener would show them. */
    private int finished;
    private final ProgressListener listener = new ProgressListener() {
        public void onStart(Bundle params) {
        }

        public void onProgress(long progress, long total, Bundle params) {
        }

        public void onSubProgress(long progress, long total, Bundle params) {
        }

        public void onFinish(Bundle params) {
            finished++;
        }
    };

    private File file(String name, byte[] content) throws Exception {
        File f = folder.newFile(name);
        Files.write(f.toPath(), content);
        return f;
    }
}
