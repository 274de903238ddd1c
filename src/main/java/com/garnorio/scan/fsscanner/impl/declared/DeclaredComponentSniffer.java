/*
 * Watches a stream of declared components without changing it and, when the stream ends, reports
 * npm hints through the BdioCallback. sniff builds one sniffer per subscription via
 * Observable.using. Each component passes through doOnNext, which records which kinds of npm
 * declaring file were seen and whether any npm version was empty. dispose, run as the disposer,
 * turns that recorded state into at most one callback.
 */
package com.garnorio.scan.fsscanner.impl.declared;

import com.garnorio.scan.fsscanner.api.BdioCallback;
import com.garnorio.scanframework.HID;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;

public final class DeclaredComponentSniffer {
    /**
     * Flags only ever get added, so one matching component is enough to set each for the rest of
     * the stream.
     */
    private static enum State {
        NPM_PACKAGE_FILE,
        NPM_SHRINKWRAP_FILE,
        NPM_REPOSITORY_CONTENT,
        NPM_EMPTY_VERSION;
    }

    private final BdioCallback bdioCallback;
    private final Set<State> state = EnumSet.noneOf(State.class);

    private DeclaredComponentSniffer(BdioCallback bdioCallback) {
        this.bdioCallback = Objects.requireNonNull(bdioCallback);
    }

    public static Observable.Transformer<DeclaredComponent, DeclaredComponent> sniff(BdioCallback bdioCallback) {
        return new Observable.Transformer<DeclaredComponent, DeclaredComponent>() {
            @Override
            public Observable<DeclaredComponent> call(Observable<DeclaredComponent> declaredComponents) {
                return Observable.using(
                        new Func0<DeclaredComponentSniffer>() {
                            @Override
                            public DeclaredComponentSniffer call() {
                                return new DeclaredComponentSniffer(bdioCallback);
                            }
                        },
                        new Func1<DeclaredComponentSniffer, Observable<DeclaredComponent>>() {
                            @Override
                            public Observable<DeclaredComponent> call(DeclaredComponentSniffer sniffer) {
                                return declaredComponents.doOnNext(new Action1<DeclaredComponent>() {
                                    @Override
                                    public void call(DeclaredComponent declaredComponent) {
                                        sniffer.doOnNext(declaredComponent);
                                    }
                                });
                            }
                        },
                        new Action1<DeclaredComponentSniffer>() {
                            @Override
                            public void call(DeclaredComponentSniffer sniffer) {
                                sniffer.dispose();
                            }
                        });
            }
        };
    }

    public void doOnNext(DeclaredComponent declaredComponent) {
        if (declaredComponent instanceof NpmDeclaredComponent) {
            // Each declaring HID counts only for the first predicate it matches, checked in the
            // order repository content, package file, shrinkwrap file.
            for (HID declaredBy : declaredComponent.declaredBy()) {
                if (NpmDeclaredComponent.REPOSITORY_CONTENT.test(declaredBy)) {
                    state.add(State.NPM_REPOSITORY_CONTENT);
                } else if (NpmDeclaredComponent.PACKAGE_FILE.test(declaredBy)) {
                    state.add(State.NPM_PACKAGE_FILE);
                } else if (NpmDeclaredComponent.SHRINKWRAP_FILE.test(declaredBy)) {
                    state.add(State.NPM_SHRINKWRAP_FILE);
                }
            }
            if (declaredComponent.version().isEmpty()) {
                state.add(State.NPM_EMPTY_VERSION);
            }
        }
    }

    /**
     * The two callbacks are exclusive. For example, package file plus shrinkwrap plus an empty
     * version gives unknownNpmVersion, while a package file alone gives pleaseRunNpmInstall even
     * if a version was empty. With no npm components, neither fires.
     */
    public void dispose() {
        if (state.contains(State.NPM_PACKAGE_FILE) && !state.contains(State.NPM_REPOSITORY_CONTENT)
                && !state.contains(State.NPM_SHRINKWRAP_FILE)) {
            bdioCallback.pleaseRunNpmInstall();
        } else if (state.contains(State.NPM_EMPTY_VERSION)) {
            bdioCallback.unknownNpmVersion();
        }
    }

}
