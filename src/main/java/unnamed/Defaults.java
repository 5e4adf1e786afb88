package unnamed;

import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public abstract class Defaults {

	static{
		// Every entry of AndroidLog.knownLoggers is passed to AndroidLog.enable. Errors are only
		// printed, so class loading still succeeds on a plain JVM.
		try{for(Map.Entry p:(Set<Map.Entry>)AndroidLog.knownLoggers.entrySet())AndroidLog.enable((String)p.getKey(),(String)p.getValue());}
		catch(RuntimeException w){System.err.println("Possibly running android unit test without robolectric");w.printStackTrace();}
		catch(UnsatisfiedLinkError w){System.err.println("Possibly running android unit test without robolectric");w.printStackTrace();}
	}

	/**
	 * volatile so a reassigned platform is seen by all threads.
	 */
	public static volatile Platform platform = new Platform();

	public static final Logger log=Logger.getLogger(OkHttpClient.class.getName());

	@Override
	public final String toString(){
		return this.getClass().getSimpleName();
	}

}
