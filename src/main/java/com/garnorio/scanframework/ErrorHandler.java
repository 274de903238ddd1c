package com.garnorio.scanframework;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Action0;

/**
 * Receives the failures a scan goes on past: a resource that cannot be read or expanded, and an
 * asset attribute that cannot be computed. The default logs them.
 */
public class ErrorHandler {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public void doResourceError(final Throwable failure) {
        logger.warn("resource failure", failure);
    }

    public void doAssetAttributeError(final Throwable failure) {
        logger.warn("asset attribute failure", failure);
    }

    /**
     * Applied to the entries of an archive whose content equals one of the archives containing it:
     * the entries pass through without being expanded again, and the quine is reported once as a
     * resource error.
     */
    public Observable.Transformer<Resource, Resource> forQuineArchive() {
        return new Observable.Transformer<Resource, Resource>() {
            @Override
            public Observable<Resource> call(final Observable<Resource> entries) {
                return entries.doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        doResourceError(new IOException("archive contains itself, its entries are not expanded again"));
                    }
                });
            }
        };
    }
}
