package ib.frame.collection;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;

/**
 * In-memory queue of delayed events (a java.util.concurrent.DelayQueue).
 */
public class IBDelayQueue<E extends Delayed> extends DelayQueue<E>
{
}
