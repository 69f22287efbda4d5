package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.ByteInputStreamBody;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoStreamExecutor;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * Uploads contact photos read from files, one multipart part per contact named by its cloud id,
 * to v5/stream/photobackup.action. execute(false) sends the photos queued so far on a worker
 * thread and returns, after the previous batch has finished; execute(true) sends what is left and
 * waits until every batch has gone. A batch that failed makes the next execute throw.
 */
public class PhotoStreamUploaderV2 extends PhotoStreamExecutor {

	private final List<String> sids = new ArrayList<String>();

	private final List<FileInputStream> streams = new ArrayList<FileInputStream>();

	/** The photos of the batch being sent. */
	private List<String> batchSids;

	private List<FileInputStream> batchStreams;

	private Thread worker;

	private volatile BusinessException failure;

	public PhotoStreamUploaderV2(Context context) {
		super(context);
	}

	@Override
	protected String getBizUrl() {
		return "v5/stream/photobackup.action";
	}

	public void addEntity(String contactSid, FileInputStream inputStream) {
		sids.add(contactSid);
		streams.add(inputStream);
	}

	public void execute(boolean isFlush) throws BusinessException {
		waitForWorker();
		if (!sids.isEmpty()) {
			batchSids = new ArrayList<String>(sids);
			batchStreams = new ArrayList<FileInputStream>(streams);
			sids.clear();
			streams.clear();
			if (isFlush) {
				sendBatch();
			} else {
				worker = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							sendBatch();
						} catch (BusinessException e) {
							failure = e;
						}
					}
				});
				worker.start();
			}
		}
		if (isFlush) {
			waitForWorker();
		}
	}

	private void sendBatch() throws BusinessException {
		prepare();
		try {
			execute();
		} finally {
			for (FileInputStream in : batchStreams) {
				IOUtil.close(in);
			}
		}
	}

	private void waitForWorker() throws BusinessException {
		if (worker != null) {
			boolean interrupted = false;
			while (worker.isAlive()) {
				try {
					worker.join();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
			worker = null;
		}
		if (failure != null) {
			BusinessException e = failure;
			failure = null;
			throw e;
		}
	}

	@Override
	protected HttpResponse executeHttpMaker(BizURIRoller roller) throws IOException {
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		for (int i = 0; i < batchSids.size(); i++) {
			String sid = batchSids.get(i);
			entity.addPart(sid, new ByteInputStreamBody(batchStreams.get(i), sid));
		}
		return httpMachine.post(roller, entity);
	}

	@Override
	protected void processResponse(HttpResponse response) throws IOException {
		try {
			HttpRequestMachine.recycleHttpResponse(response);
		} catch (IOException e) {
		}
	}
}
