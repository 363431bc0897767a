/*
 * Runs FileDownloadRequests on a fixed thread pool and keeps them listed so cancelAll can flag
 * each one; requests beyond the thread count wait in the pool's queue.
 */
package com.prilanor.fancykey.theme.httputils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HTTPClient {
    private final ExecutorService executor;
    private final List<FileDownloadRequest> requests = new ArrayList<>();

    public HTTPClient(int threads) {
        executor = Executors.newFixedThreadPool(threads);
    }

    public synchronized void addRequest(FileDownloadRequest request) {
        requests.add(request);
        executor.execute(request);
    }

    public synchronized void cancelAll() {
        for (FileDownloadRequest request : requests) {
            request.cancel();
        }
        // Requests stay listed until this point, even after they have finished.
        requests.clear();
    }
}
