package com.talbevel.ims.bootstrap.derby;

import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * This class is used to shutdown the derby embedded db.
 */
public class ShutdownHelper {
	
	private static Logger logger = Logger.getLogger("ims.tmt.DerbyShutdownHelper");
	
	private static final String JDBC_DRIVER_CLASS = "org.apache.derby.jdbc.EmbeddedDriver";
	
	public static void main(String[] args) throws Throwable {
		new ShutdownHelper().shutdown();
	}
	
	public synchronized void shutdown() throws Throwable {
		// This will load the derby jdbc driver in a classloader that can discover the embedded derby jar file
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		Class.forName(JDBC_DRIVER_CLASS, true, cl).newInstance();

		// This statement will shutdown the database gracefully
		try {
			// An empty database name with shutdown=true stops the whole embedded Derby system, not
			// one database.
			DriverManager.getConnection("jdbc:derby:;shutdown=true");
		} catch (SQLException se) {
			// Derby reports a successful system shutdown by throwing an SQLException with state
			// XJ015, so only other states count as failures.
			if(se.getSQLState() != null && se.getSQLState().equals("XJ015")) {
			    // we got the expected exception
			    logger.info("Derby system is down.");
			} else {
				logger.error("Unable to shut down derby ", se);
				throw se;
			}
		} catch (Throwable t) {
			logger.error("Unable to shut down derby ", t);
			throw t;
		}
	}
}
