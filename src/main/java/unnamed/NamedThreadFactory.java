/*
 * Creates threads with the given name and daemon flag. Every thread receives namePrefix unchanged,
 * so all threads from one factory share the same name.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

/**
 * 스레드명을 지정해 주는 스레드 팩터리
 */
public final class NamedThreadFactory implements ThreadFactory {
	
	public final String namePrefix;
	public final boolean daemon;
	
	public NamedThreadFactory(String namePrefix, boolean daemon) {
		this.namePrefix = namePrefix;
		this.daemon = daemon;
	}
	
	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, namePrefix);
		t.setDaemon(daemon);
		return t;
	}
	
}
