package bus;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * The app's one bus, on an RxJava 2 PublishSubject, with two streams that keep their items apart:
 * guideEvents() carries the guide requests (Integer items: 6 from the device guide, 8 the ticket
 * list's guide, 9 the safe zone list's guide) and toObservable() every other item (the ticket
 * screen's live items, a List of ticket id and topic). send puts an item on the bus.
 */
public class RxBus {

    private static RxBus instance;

    private final PublishSubject<Object> subject = PublishSubject.create();

    public static synchronized RxBus getInstance() {
        if (instance == null) {
            instance = new RxBus();
        }
        return instance;
    }

    public void send(Object event) {
        subject.onNext(event);
    }

    /**
     * The items that are not guide requests. Raw type, so callers subscribe observers of the item
     * type they expect.
     */
    public Observable toObservable() {
        return subject.filter(item -> !(item instanceof Integer));
    }

    public Observable<Integer> guideEvents() {
        return subject.ofType(Integer.class);
    }

    public void showTicketGuide(int value) {
        send(value);
    }

    public void showSafeZoneGuide(int value) {
        send(value);
    }
}
