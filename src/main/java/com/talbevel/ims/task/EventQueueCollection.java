/*
 * Keeps three queues of events, primary, secondary and audit, each entry wrapped in a QueuedEvent
 * that records whether it has been fired. Events come in through the per-queue add methods or
 * through addEvent, which routes each one by its category flags. The getNext methods hand out each
 * entry once, front to back, and entries stay in their queue after firing. The get...Events
 * methods return a new Vector of every queued event, fired or not.
 */
package com.talbevel.ims.task;

import com.talbevel.imapi.IMEvent;
import com.talbevel.ims.IMSEvent;

import java.io.Serializable;
import java.util.Vector;

public class EventQueueCollection implements Serializable {

    static final long serialVersionUID = 104184559712535087L;

    protected Vector _primaryEvents = new Vector();
    protected Vector _secondaryEvents = new Vector();
    protected Vector _auditEvents = new Vector();

    /**
     * Scans from the front and marks the first unfired entry fired before returning its event, so
     * repeated calls walk the queue in insertion order. With entries A fired, B and C not fired,
     * this returns B, then C, then null on the third call.
     */
    public IMEvent getNextPrimaryEventToFire() {
        for( int i=0; i<_primaryEvents.size(); i++ ) {
            QueuedEvent event = (QueuedEvent)_primaryEvents.elementAt(i);
            if( event.getStatus() == QueuedEvent.NOTFIRED ) {
                event.setStatusFired();
                return event.getEvent();
            }
        }
        return null;
    }

    /**
     * Same scan and marking as for primary events, over the secondary queue only.
     */
    public IMEvent getNextSecondaryEventToFire() {
        for( int i=0; i<_secondaryEvents.size(); i++ ) {
            QueuedEvent event = (QueuedEvent)_secondaryEvents.elementAt(i);
            if( event.getStatus() == QueuedEvent.NOTFIRED ) {
                event.setStatusFired();
                return event.getEvent();
            }
        }
        return null;
    }

    /**
     * Same scan and marking as for primary events, over the audit queue only.
     */
    public IMEvent getNextAuditEventToFire() {
        for( int i=0; i<_auditEvents.size(); i++ ) {
            QueuedEvent event = (QueuedEvent)_auditEvents.elementAt(i);
            if( event.getStatus() == QueuedEvent.NOTFIRED ) {
                event.setStatusFired();
                return event.getEvent();
            }
        }
        return null;
    }

    public void addPrimaryEvent(IMEvent event) {
        QueuedEvent evt = new QueuedEvent(event);
        _primaryEvents.add(evt);
    }

    public void addSecondaryEvent(IMEvent event) {
        QueuedEvent evt = new QueuedEvent(event);
        _secondaryEvents.add(evt);
    }

    public void addAuditEvent(IMEvent event) {
        QueuedEvent evt = new QueuedEvent(event);
        _auditEvents.add(evt);
    }


    /**
     * The returned Vector is new, so changing it leaves the queue untouched, but it holds the same
     * event objects and includes entries already fired.
     */
    public Vector getSecondaryEvents()
    {
        Vector results = new Vector();

        // put all queued secondary events into the results vector
        for( int i=0; i<_secondaryEvents.size(); i++ )
        {
            QueuedEvent evt = (QueuedEvent)_secondaryEvents.elementAt(i);
            results.add(evt.getEvent() );
        }

        return results;
    }

    public Vector getPrimaryEvents()
    {
        Vector results = new Vector();

        // put all queued primary events into the results vector
        for( int i=0; i<_primaryEvents.size(); i++ )
        {
            QueuedEvent evt = (QueuedEvent)_primaryEvents.elementAt(i);
            results.add(evt.getEvent() );
        }

        return results;
    }

    public Vector getAuditEvents()
    {
        Vector results = new Vector();

        // put all queued audit events into the results vector
        for( int i=0; i<_auditEvents.size(); i++ )
        {
            QueuedEvent evt = (QueuedEvent)_auditEvents.elementAt(i);
                results.add(evt.getEvent() );
        }
        return results;
    }

    /**
     * The event must be an IMSEvent or the cast throws ClassCastException. The first matching flag
     * wins, so an event flagged both primary and audit goes only to the primary queue. An event
     * with none of the three flags is dropped without notice.
     */
    public void addEvent(IMEvent event)
    {
        // package the event up
        // place in correct vector
        IMSEvent realEvent = (IMSEvent )event;

        if( realEvent.isPrimaryEvent() )
        {
            _primaryEvents.add(new QueuedEvent(event));
        }
        else if( realEvent.isSecondaryEvent() )
        {
            _secondaryEvents.add(new QueuedEvent(event));
        }
        else if( realEvent.isAuditEvent() )
        {
            _auditEvents.add(new QueuedEvent(event));
        }
    }

}
