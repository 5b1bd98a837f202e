package com.syratec.emailproxy.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the attachment tasks of a mail account's emails on a thread pool and waits for them.
 */
class AttachmentService {

	private static final Logger LOGGER = LoggerFactory.getLogger(AttachmentService.class);
	private static final int POOL_SIZE = 4;

	private final ExecutorService executor = Executors.newFixedThreadPool(POOL_SIZE);
	private final List<Future<?>> pending = new ArrayList<>();

	private AttachmentService() {
	}

	static AttachmentService newInstance() {
		return new AttachmentService();
	}

	synchronized void execute(Attachment attachment) {
		pending.add(executor.submit(attachment));
	}

	/**
	 * Waits until every task submitted so far has finished.
	 */
	void await() throws InterruptedException {
		List<Future<?>> tasks;
		// Copying and clearing under the lock lets execute keep submitting while this thread
		// waits. Tasks submitted after the copy are waited for only by the next await.
		synchronized (this) {
			tasks = new ArrayList<>(pending);
			pending.clear();
		}
		for (Future<?> task : tasks) {
			try {
				task.get();
			} catch (ExecutionException e) {
				// A failed task is logged with its cause and does not stop the wait for the
				// remaining tasks.
				LOGGER.error("Attachment task failed", e.getCause());
			}
		}
	}

	void shutdown() {
		executor.shutdown();
	}
}
