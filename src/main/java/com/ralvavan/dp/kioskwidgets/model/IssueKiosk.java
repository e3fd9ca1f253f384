/*
 * Wraps a kiosk-kit issue with an observer list so screens can refresh when its state changes.
 * update copies in the fresh values but tells no one, so notifyObservers must be called separately
 * afterwards.
 */
package com.ralvavan.dp.kioskwidgets.model;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.utils.observer.AFIObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * An issue as the kiosk screens show it: its observers are told when its purchase or the download
 * of one of its sources changes.
 */
public class IssueKiosk extends Issue {

    /**
     * addObserver keeps this list free of duplicates. Add, remove and notify all use it without
     * locking.
     */
    private final List<AFIObserver<IssueKiosk>> _observers = new ArrayList<AFIObserver<IssueKiosk>>();

    public IssueKiosk(Issue issue) {
        super(issue);
    }

    /**
     * Takes what the kiosk kit may have changed since: the purchase and the price.
     */
    public void update(Issue issue) {
        setAcquired(issue.isAcquired());
        setPrice(issue.getPrice());
    }

    public void addObserver(AFIObserver<IssueKiosk> observer) {
        if (!_observers.contains(observer)) {
            _observers.add(observer);
        }
    }

    public void removeObserver(AFIObserver<IssueKiosk> observer) {
        _observers.remove(observer);
    }

    /**
     * Tells each observer, on the calling thread, that the issue changed.
     */
    public void notifyObservers() {
        // Iterating over a copy lets an observer remove itself, or add others, during its callback
        // without a ConcurrentModificationException.
        for (AFIObserver<IssueKiosk> observer : new ArrayList<AFIObserver<IssueKiosk>>(_observers)) {
            observer.updateModel(this);
        }
    }
}
