/*
 * Keeps a per-environment opt-in to a database-backed task session sequence consistent across
 * environment user properties and two tables. The properties are the option flag plus minimum,
 * maximum and increment values. The tables are taskSessionSequenceEnv, which lists the registered
 * environment ids, and taskSessionSequence, which holds the current parameters; stored procedures
 * create and drop the sequence. initializeEnvironments performs a one-time migration guarded by a
 * marker row, updateEnvironment turns the sequence on or off when properties change, and
 * verifyProperies checks a proposed change first, returning warnings or throwing
 * UnsupportedOperationException. Each public method opens its own connection through
 * getConnection, which also caches the vendor flag that getCurrentSequenceParameters relies on.
 */
package com.talbevel.ims.util;

import com.talbevel.idmutils.DBConnectionUtil;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.j2ee.ServiceLocator;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.metadata.EnvironmentUserDefinedPropertiesDefinition;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCSchema;
import com.talbevel.sdk.apiutil.SmApiException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Only static members and a private constructor, so no instances are made; all state lives in
 * static fields shared by every caller in the JVM.
 */
public class TaskSessionSequence {

    /**
     * Keys of the environment user properties this class reads and writes; the option value counts
     * as enabled only when its text equals "true" ignoring case.
     */
    private static final String TASK_SESSION_SEQUENCE_OPTION = "Use Task Sequence Number";
    private static final String TASK_SESSION_SEQUENCE_MIN = "Task Sequence Number Min";
    private static final String TASK_SESSION_SEQUENCE_MAX = "Task Sequence Number Max";
    private static final String TASK_SESSION_SEQUENCE_INCR = "Task Sequence Number Increment";
    /**
     * Built-in parameter defaults filled by the static block below; its insertion order (min, max,
     * increment) sets the iteration order in verifyProperies and so the order of names in its
     * messages.
     */
    private static final LinkedHashMap<String, Long> TASK_SESSION_SEQUENCE_PARAMS_MAP = new LinkedHashMap<String, Long>(3);
    /**
     * Cache of the parameters read from taskSessionSequence; it stays empty until a row is found,
     * and once filled it is not reloaded by this class.
     */
    private static LinkedHashMap<String, Long> TASK_SESSION_SEQUENCE_CURRENT_PARAMS_MAP = new LinkedHashMap<String, Long>(3);

    /**
     * Matches only unsigned digit strings, so values such as "-5", "1.0" or " 7" are not numeric
     * under isNumeric.
     */
    private static final String NUMBER_REGULAR_EXP = "\\d+";

    /**
     * A row per environment id means the sequence is enabled for that environment; the id "0" is
     * the marker row checked by initializeEnvironments.
     */
    private static final String INSERT_TASK_SESSION_SEQUENCE_ENV_SQL = "INSERT INTO taskSessionSequenceEnv (envid) VALUES (?)";
    private static final String DELETE_TASK_SESSION_SEQUENCE_ENV_SQL = "DELETE FROM taskSessionSequenceEnv WHERE envid=?";
    private static final String COUNT_TASK_SESSION_SEQUENCE_ENV_SQL = "SELECT COUNT(*) FROM taskSessionSequenceEnv WHERE envid=?";
    private static final String GET_TASK_SESSION_SEQUENCE_ENVS_SQL = "SELECT envid FROM taskSessionSequenceEnv";
    /**
     * The two parameter queries differ only in column names and are chosen by isMySqlDataSource;
     * both return min, max, increment in that column order.
     */
    private static final String GET_TASK_SESSION_SEQUENCE_PARAMS_SQL = "SELECT  minvalue, maxvalue, incrementvalue FROM taskSessionSequence";
    private static final String GET_TASK_SESSION_SEQUENCE_PARAMS_SQL_MYSQL = "SELECT  minval, maxval, incrementvalue FROM taskSessionSequence";

    /**
     * Three input placeholders and one output placeholder; the disable call has a single output
     * placeholder that createSequence's counterpart dropSequence reads back.
     */
    private static final String ENABLE_TASK_SESSION_SEQUENCE_SP = "{call enableTasksessionSequence(?,?,?,?)}";

    private static final String DISABLE_TASK_SESSION_SEQUENCE_SP = "{call disableTasksessionSequence(?)}";

    private static final String STR_TRUE = "true";

    private static final Logger LOGGER = Logger.getLogger(TaskSessionSequence.class.getCanonicalName());

    // whether the data source is MySql, determined once via getDBVendor
    private static Boolean isMySqlDataSource = null;

    static {
        // Defaults: minimum 1, maximum Long.MAX_VALUE, increment 1; these are used whenever a
        // property is missing or not numeric.
        TASK_SESSION_SEQUENCE_PARAMS_MAP.put(TASK_SESSION_SEQUENCE_MIN, 1L);
        TASK_SESSION_SEQUENCE_PARAMS_MAP.put(TASK_SESSION_SEQUENCE_MAX, Long.MAX_VALUE);
        TASK_SESSION_SEQUENCE_PARAMS_MAP.put(TASK_SESSION_SEQUENCE_INCR, 1L);
    }

    private TaskSessionSequence()
    {
    }

    /**
     * Example: a Long 42 gives "42" and matches; null returns false without calling toString.
     */
    private static boolean isNumeric(Object value)
    {
        return value != null && Pattern.matches(NUMBER_REGULAR_EXP, value.toString());
    }
    /**
     * Example: ("updateEnvironment", "envA") gives "updateEnvironment(envA)", the prefix used in
     * log lines.
     */
    private static String formatMsg(String method, String envid)
    {
        return String.format("%s(%s)", method, envid);
    }

    /**
     * Adds any missing sequence properties to each listed environment and, when the database
     * already holds sequence parameters, registers every environment with a properties definition.
     * Nothing is changed unless a connection is obtained and the marker row exists.
     */
    public static void initializeEnvironments(java.util.List<ImsEnvironment> envs)
    {
        if(LOGGER.isTraceEnabled()) LOGGER.trace("initializeEnvironments() <<");

        Connection conn = getConnection();
        // The row with envid "0" acts as a marker. The migration below runs only while that row
        // exists, and the deleteSequenceEnvironment call after the loop removes it, so later calls
        // skip this block.
        if(conn != null && isTaskSequenceEnabled(conn, "0")) //no user property 'Use Task Sequence Number'
        {
            // When taskSessionSequence already has a row, its values become the defaults written
            // below and the option is set to "true"; otherwise the built-in defaults are used and
            // the option is "false".
            boolean seqExists = !(getCurrentSequenceParameters(conn).isEmpty());

            LinkedHashMap<String, Long> seqValues = seqExists ? TASK_SESSION_SEQUENCE_CURRENT_PARAMS_MAP : TASK_SESSION_SEQUENCE_PARAMS_MAP;

            for(ImsEnvironment env: envs)
            {
                try
                {
                    EnvironmentUserDefinedPropertiesDefinition def = env.getEnvironmentSettingsProvider().getEnvironmentUserDefinedPropertiesDefinition();
                    if (def != null)
                    {
                        Hashtable uprops = def.getUserProperties();
                        // Recording the size lets the size check after the additions tell whether
                        // anything was added, so the definition is saved only when needed.
                        int count = uprops.size();

                        // Only absent keys are filled; an environment that already carries a value
                        // keeps it even if it differs from the database row.
                        if(!uprops.containsKey(TASK_SESSION_SEQUENCE_OPTION))
                        {
                            uprops.put(TASK_SESSION_SEQUENCE_OPTION, seqExists ? STR_TRUE : "false");
                        }
                        if(!uprops.containsKey(TASK_SESSION_SEQUENCE_MIN))
                        {
                            uprops.put(TASK_SESSION_SEQUENCE_MIN, seqValues.get(TASK_SESSION_SEQUENCE_MIN));
                        }
                        if(!uprops.containsKey(TASK_SESSION_SEQUENCE_MAX))
                        {
                            uprops.put(TASK_SESSION_SEQUENCE_MAX, seqValues.get(TASK_SESSION_SEQUENCE_MAX));
                        }
                        if(!uprops.containsKey(TASK_SESSION_SEQUENCE_INCR))
                        {
                            uprops.put(TASK_SESSION_SEQUENCE_INCR, seqValues.get(TASK_SESSION_SEQUENCE_INCR));
                        }
                        if(uprops.size() > count)
                        {
                            def.setUserProperties(uprops);
                            def.modifyObject();
                        }

                        // With an existing sequence, each environment that has a definition is
                        // inserted into taskSessionSequenceEnv, whatever its own option value was
                        // before.
                        if(seqExists)
                        {
                            addSequenceEnvironment(conn, env.getUniqueName());
                        }
                    }
                }
                catch (SmApiException e)
                {
                    LOGGER.error("initializeEnvironments(" + env.getUniqueName() + ")", e);
                }
            }
            deleteSequenceEnvironment(conn,"0"); //remove the init record
            if(!envs.isEmpty())
            {
                LOGGER.info("Updated UserDefinedProperties for existing environments");
            }
        }
        DBConnectionUtil.closeConnection(conn);

        if(LOGGER.isTraceEnabled()) LOGGER.trace("initializeEnvironments() >>");
    }

    /**
     * Compares the database registration of envid with the option in props and acts only on a
     * change: enabled to disabled removes the registration and drops the sequence; disabled to
     * enabled creates the sequence from props and registers envid. Equal states do nothing; props
     * must be non-null.
     */
    public static void updateEnvironment(String envid, Hashtable props)
    {
        long minvalue = 0, maxvalue = 0, increment = 0;
        String seqMax = null;

        String methodMsg = formatMsg("updateEnvironment", envid);
        if(LOGGER.isTraceEnabled()) LOGGER.trace(methodMsg + " <<");

        Connection conn = getConnection();
        if(conn != null)
        {
            boolean alreadyEnabled = isTaskSequenceEnabled(conn, envid);
            // Example: option "TRUE" enables, "yes" or an absent key does not.
            boolean enableSequence = !props.containsKey(TASK_SESSION_SEQUENCE_OPTION) ? false : STR_TRUE.equalsIgnoreCase(props.get(TASK_SESSION_SEQUENCE_OPTION).toString());
            if(LOGGER.isTraceEnabled()) LOGGER.trace("updateEnvironment(" + envid + ") alreadyEnabled= " + alreadyEnabled + ", enableSequence=" + enableSequence);
            if(alreadyEnabled && !enableSequence)
            {
                removeEnvironment(conn, envid);
            }
            else if(!alreadyEnabled && enableSequence)
            {
                // Each parameter falls back to its built-in default; e.g. min "abc" is logged as
                // invalid and 1 is used, while a missing max becomes Long.MAX_VALUE.
                minvalue = getLong(envid, TASK_SESSION_SEQUENCE_MIN, props.get(TASK_SESSION_SEQUENCE_MIN), TASK_SESSION_SEQUENCE_PARAMS_MAP.get(TASK_SESSION_SEQUENCE_MIN));
                maxvalue = getLong(envid, TASK_SESSION_SEQUENCE_MAX, props.get(TASK_SESSION_SEQUENCE_MAX), TASK_SESSION_SEQUENCE_PARAMS_MAP.get(TASK_SESSION_SEQUENCE_MAX));
                increment = getLong(envid, TASK_SESSION_SEQUENCE_INCR, props.get(TASK_SESSION_SEQUENCE_INCR), TASK_SESSION_SEQUENCE_PARAMS_MAP.get(TASK_SESSION_SEQUENCE_INCR));
                // seqMax is the procedure's output value as text, or empty when creation failed;
                // it stays null on the disable path and on the no-change path.
                seqMax = addEnvironment(conn, envid, minvalue, maxvalue, increment);
            }
        }
        else
        {
            LOGGER.error(methodMsg + " Failed to get database connection");
        }

        // Runs only after a successful create that returned a non-zero value; then every
        // environment, not just envid, gets min, the returned max and increment so all share the
        // database parameters.
        if(seqMax != null && seqMax.length() > 0 && !"0".equals(seqMax))
        {
            // Iterating a copy of the environment collection means later property saves do not
            // affect the loop's source collection.
            for(ImsEnvironment env: new java.util.ArrayList<ImsEnvironment>(InternalServiceAccessor.getEnvironmentService().getIMSEnvironments().values()))
            {
                try
                {
                    EnvironmentUserDefinedPropertiesDefinition def = env.getEnvironmentSettingsProvider().getEnvironmentUserDefinedPropertiesDefinition();
                    if (def != null)
                    {
                        Hashtable uprops = def.getUserProperties();
                        // The definition is saved only when updateEnvUserProperties reports at
                        // least one changed property.
                        if(updateEnvUserProperties(minvalue, seqMax, increment, uprops) > 0)
                        {
                            def.setUserProperties(uprops);
                            def.modifyObject();
                            if(LOGGER.isTraceEnabled()) LOGGER.trace(methodMsg + " Updated environment '" + env.getUniqueName() +"' user properties");
                        }
                    }
                }
                catch (SmApiException e)
                {
                    LOGGER.error(methodMsg + " Failed to update environment '" + env.getUniqueName() +"' user properties", e);
                }
            }
        }

        DBConnectionUtil.closeConnection(conn);
        if(LOGGER.isTraceEnabled()) LOGGER.trace(methodMsg + " >>");
    }

    /**
     * Returns false when no connection can be obtained, so callers cannot tell a failure from a
     * disabled environment.
     */
    public static boolean isTaskSequenceEnabled(String envid)
    {
        boolean ret = false;
        Connection conn = getConnection();
        if(conn == null)
        {
            LOGGER.error(formatMsg("isTaskSequenceEnabled", envid)  + " Failed to get database connection");
        }
        else
        {
            ret = isTaskSequenceEnabled(conn, envid);
        }
        DBConnectionUtil.closeConnection(conn);
        return ret;
    }

    /**
     * Looks up the "alias_tp_ds" data source through ServiceLocator; any exception is logged and
     * the method returns whatever connection it had, which is null when the lookup or connect
     * failed. Callers must check for null.
     */
    private static Connection getConnection()
    {
        Connection conn = null;
        try
        {
            conn = com.talbevel.idmutils.DBConnectionUtil.getConnection((DataSource)ServiceLocator.getInstance().lookup("alias_tp_ds"));

            // The vendor is read once on the first connection and cached in the static flag;
            // getCurrentSequenceParameters needs this flag, so a connection must have been
            // obtained before it runs.
            if(isMySqlDataSource == null) {
                if(JDBCSchema.isMySqlDb(DBImportSchema.getDBVendor(conn).getDBVendorCode())) {
                    isMySqlDataSource = Boolean.TRUE;
                }
                else {
                    isMySqlDataSource = Boolean.FALSE;
                }
            }
        }
        catch(Exception e)
        {
            LOGGER.error("getConnection() ", e);
        }
        return conn;
    }

    /**
     * Makes uprops carry the given sequence values and returns how many entries it added or
     * replaced, which lets the caller skip saving when the count is 0. An existing option flag is
     * never changed; a missing one is added as "false".
     */
    private static int updateEnvUserProperties(long minvalue, String seqMax, long increment, Hashtable uprops)
    {
        int propCnt = 0;
        boolean diff;

        if(!uprops.containsKey(TASK_SESSION_SEQUENCE_OPTION))
        {
            uprops.put(TASK_SESSION_SEQUENCE_OPTION, "false");
            propCnt++;
        }

        diff = !uprops.containsKey(TASK_SESSION_SEQUENCE_MIN);
        if(!diff)
        {
            try
            {
                // Compared numerically, so a stored "01" equals minvalue 1 and is not rewritten;
                // an unparsable stored value is logged and replaced.
                diff = Long.parseLong(uprops.get(TASK_SESSION_SEQUENCE_MIN).toString()) != minvalue;
            }
            catch (NumberFormatException e)
            {
                LOGGER.error("updateEnvUserProperties() Failed to check '" + TASK_SESSION_SEQUENCE_MIN + "' value: " + e.getMessage());
                diff = true;
            }
        }
        if(diff)
        {
            uprops.put(TASK_SESSION_SEQUENCE_MIN, minvalue);
            propCnt++;
        }

        // Max is compared and stored as text: a stored Long 100 and seqMax "100" match, while min
        // and increment are written as Long values.
        if(!uprops.containsKey(TASK_SESSION_SEQUENCE_MAX) || !uprops.get(TASK_SESSION_SEQUENCE_MAX).toString().equals(seqMax))
        {
            uprops.put(TASK_SESSION_SEQUENCE_MAX, seqMax);
            propCnt++;
        }

        diff = !uprops.containsKey(TASK_SESSION_SEQUENCE_INCR);
        if(!diff)
        {
            try
            {
                diff = Long.parseLong(uprops.get(TASK_SESSION_SEQUENCE_INCR).toString()) != increment;
            }
            catch (NumberFormatException e)
            {
                LOGGER.error("updateEnvUserProperties() Failed to check '" + TASK_SESSION_SEQUENCE_INCR + "' value: " + e.getMessage());
                diff = true;
            }
        }
        if(diff)
        {
            uprops.put(TASK_SESSION_SEQUENCE_INCR, increment);
            propCnt++;
        }

        return propCnt;
    }

    /**
     * Counts rows for envid; one or more rows means enabled. SQL errors are logged and yield
     * false.
     */
    private static boolean isTaskSequenceEnabled(Connection conn, String envid)
    {
        boolean enabled = false;
        PreparedStatement statement = null;
        String methodMsg = formatMsg("isTaskSequenceEnabled", envid);
        try
        {
            statement = conn.prepareStatement(COUNT_TASK_SESSION_SEQUENCE_ENV_SQL);
            statement.setObject(1, envid);
            ResultSet rs = statement.executeQuery();
            if (rs.next() && rs.getInt(1) > 0)
            {
                enabled = true;
            }
        }
        catch (SQLException e)
        {
            LOGGER.error(methodMsg + COUNT_TASK_SESSION_SEQUENCE_ENV_SQL, e);
        }
        finally
        {
            try
            {
                if (statement != null)
                {
                    statement.close();
                }
            }
            catch (SQLException e)
            {
                LOGGER.error(methodMsg + " Cleanup failed", e);
            }
        }
        if(LOGGER.isTraceEnabled()) LOGGER.trace(methodMsg + enabled);

        return enabled;
    }

    /**
     * Example: "250" gives 250; null gives defaultval silently; "-3" is logged and gives
     * defaultval. A digit string longer than the long range passes isNumeric but makes parseLong
     * throw NumberFormatException, which is not caught here.
     */
    private static long getLong(String envid, String propName, Object obj, long defaultval)
    {
        long retval = defaultval;
        if(isNumeric(obj))
        {
            retval = Long.parseLong(obj.toString());
        }
        else if( obj != null)
        {
            LOGGER.error("Environment '" + envid + "': value '" + obj.toString() + "' is invalid for property '" + propName + "'");
        }
        return retval;
    }

    /**
     * Registers envid only after the sequence was created, and returns the created sequence's
     * output value as text, or an empty string when creation failed.
     */
    private static String addEnvironment(Connection conn, String envid, long minvalue, long maxvalue, long increment)
    {
        if(LOGGER.isTraceEnabled()) LOGGER.trace("addEnvironment(" + envid + ") << ");
        StringBuilder sequenceMax = new StringBuilder();
        if(createSequence(conn, minvalue, maxvalue, increment, sequenceMax))
        {
            addSequenceEnvironment(conn, envid);
        }
        if(LOGGER.isTraceEnabled()) LOGGER.trace("addEnvironment(" + envid + ") >> " + sequenceMax.toString());
        return sequenceMax.toString();
    }

    /**
     * Deletes the registration first and then calls the disable procedure; the result reflects
     * only the procedure's output, not the delete.
     */
    private static boolean removeEnvironment(Connection conn, String envid)
    {
        if(LOGGER.isTraceEnabled()) LOGGER.trace("removeEnvironment(" + envid + ") << ");
        deleteSequenceEnvironment(conn, envid);
        boolean ret = dropSequence(conn);
        if(LOGGER.isTraceEnabled()) LOGGER.trace("removeEnvironment(" + envid + ") >> " + ret);
        return ret;
    }

    /**
     * Binds min, increment and max in that order to the first three placeholders and reads a
     * BIGINT output from the fourth; the output is appended to sequenceEnabled. Returns true only
     * when every step completed without SQLException.
     */
    private static boolean createSequence(Connection conn, long minvalue, long maxvalue, long increment, StringBuilder sequenceEnabled)
    {
        boolean ret = false;
        CallableStatement cs = null;
        int i = 1;
        try
        {
            cs = conn.prepareCall(ENABLE_TASK_SESSION_SEQUENCE_SP);
            cs.setLong(i++, minvalue);
            cs.setLong(i++, increment);
            cs.setLong(i++, maxvalue);
            // After three post-increments i is 4, the output placeholder.
            cs.registerOutParameter(i, Types.BIGINT);
            cs.executeUpdate();
            sequenceEnabled.append(cs.getLong(i));
            // Closing here and clearing the reference keeps the finally block from closing the
            // statement a second time; it only closes after an exception.
            cs.close();
            cs = null;
            ret = true;
        }
        catch (SQLException e)
        {
            LOGGER.error("createSequence() " + ENABLE_TASK_SESSION_SEQUENCE_SP, e);
        }
        finally
        {
            try
            {
                if (cs != null)
                {
                    cs.close();
                }
            }
            catch (SQLException e)
            {
                LOGGER.error("createSequence() Cleanup failed", e);
            }
        }
        if(LOGGER.isTraceEnabled()) LOGGER.trace("createSequence() >> " + sequenceEnabled.toString());
        return ret;
    }

    private static boolean dropSequence(Connection conn)
    {
        CallableStatement cs = null;
        boolean sequenceDisabled = false;
        try
        {
            cs = conn.prepareCall(DISABLE_TASK_SESSION_SEQUENCE_SP);
            cs.registerOutParameter(1, Types.BIGINT);
            cs.executeUpdate();
            // Only an output of exactly 1 counts as disabled; any other value returns false
            // without logging.
            if(cs.getLong(1) == 1L)
            {
                sequenceDisabled = true;
            }
            cs.close();
            cs = null;
        }
        catch (SQLException e)
        {
            LOGGER.error("dropSequence() " + DISABLE_TASK_SESSION_SEQUENCE_SP, e);
        }
        finally
        {
            try
            {
                if (cs != null)
                {
                    cs.close();
                }
            }
            catch (SQLException e)
            {
                LOGGER.error("dropSequence() Cleanup failed", e);
            }
        }
        if(LOGGER.isTraceEnabled()) LOGGER.trace("dropSequence() >> " + sequenceDisabled);

        return sequenceDisabled;
    }

    /**
     * Inserts one registration row; SQL errors, such as a rejected insert, are only logged, so
     * callers proceed as if it succeeded.
     */
    private static void addSequenceEnvironment(Connection conn, String envid)
    {
        PreparedStatement statement = null;
        try
        {
            statement = conn.prepareStatement(INSERT_TASK_SESSION_SEQUENCE_ENV_SQL);
            statement.setObject(1, envid);
            statement.executeUpdate();
        }
        catch (SQLException e)
        {
            LOGGER.error("addSequenceEnvironment(" + envid + ") " + INSERT_TASK_SESSION_SEQUENCE_ENV_SQL, e);
        }
        finally
        {
            try
            {
                if (statement != null)
                {
                    statement.close();
                }
            }
            catch (SQLException e)
            {
                LOGGER.error("addSequenceEnvironment(" + envid + ") Cleanup failed", e);
            }
        }
    }

    /**
     * Removes every row for envid, including the marker row when called with "0"; errors are
     * logged and swallowed.
     */
    private static void deleteSequenceEnvironment(Connection conn, String envid)
    {
        PreparedStatement statement = null;
        try
        {
            statement = conn.prepareStatement(DELETE_TASK_SESSION_SEQUENCE_ENV_SQL);
            statement.setObject(1, envid);
            statement.executeUpdate();
            statement.close();
            statement = null;
        }
        catch (SQLException e)
        {
            LOGGER.error("deleteSequenceEnvironment(" + envid + ") " + DELETE_TASK_SESSION_SEQUENCE_ENV_SQL, e);
        }
        finally
        {
            try
            {
                if (statement != null)
                {
                    statement.close();
                }
            }
            catch (SQLException e)
            {
                LOGGER.error("deleteSequenceEnvironment(" + envid + ") Cleanup failed", e);
            }
        }
    }

    /**
     * Returns all registered ids, including the marker "0" while it exists; on an SQL error the
     * list holds the rows read so far, possibly none.
     */
    private static java.util.List<String> getAllSequenceEnvironments(Connection conn)
    {
        java.util.List<String> envs = new java.util.ArrayList<String>();
        PreparedStatement statement = null;
        ResultSet rs = null;
        try
        {
            statement = conn.prepareStatement(GET_TASK_SESSION_SEQUENCE_ENVS_SQL);
            rs = statement.executeQuery();
            while (rs.next())
            {
                envs.add(rs.getString(1));
            }
        }
        catch (SQLException e)
        {
            LOGGER.error("getAllSequenceEnvironments()", e);
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (statement != null)
                {
                    statement.close();
                }
            }
            catch (SQLException e)
            {
                LOGGER.error("getAllSequenceEnvironments() Cleanup failed", e);
            }
        }

        return envs;
    }

    /**
     * Loads the first row of taskSessionSequence into the shared cache on demand. When the table
     * is empty or the query fails the cache stays empty, and the query is tried again on the next
     * call.
     */
    private static LinkedHashMap<String, Long> getCurrentSequenceParameters(Connection conn)
    {
        if(TASK_SESSION_SEQUENCE_CURRENT_PARAMS_MAP.isEmpty()) {
            PreparedStatement statement = null;
            ResultSet rs = null;
            try
            {
                // MySql uses different column names
                final String sql = isMySqlDataSource.booleanValue() ? GET_TASK_SESSION_SEQUENCE_PARAMS_SQL_MYSQL : GET_TASK_SESSION_SEQUENCE_PARAMS_SQL;
                statement = conn.prepareStatement(sql);
                rs = statement.executeQuery();
                // Only the first row is used; the column order matches the min, max, increment
                // keys.
                if (rs.next())
                {
                    TASK_SESSION_SEQUENCE_CURRENT_PARAMS_MAP.put(TASK_SESSION_SEQUENCE_MIN, rs.getLong(1));
                    TASK_SESSION_SEQUENCE_CURRENT_PARAMS_MAP.put(TASK_SESSION_SEQUENCE_MAX, rs.getLong(2));
                    TASK_SESSION_SEQUENCE_CURRENT_PARAMS_MAP.put(TASK_SESSION_SEQUENCE_INCR, rs.getLong(3));
                }
            }
            catch (SQLException e)
            {
                LOGGER.error("getCurrentSequenceParameters()", e);
            }
            finally
            {
                try
                {
                    if (rs != null)
                    {
                        rs.close();
                    }
                    if (statement != null)
                    {
                        statement.close();
                    }
                }
                catch (SQLException e)
                {
                    LOGGER.error("getCurrentSequenceParameters() Cleanup failed", e);
                }
            }
            if(LOGGER.isTraceEnabled()) LOGGER.trace("getCurrentSequenceParameters() >> " + TASK_SESSION_SEQUENCE_CURRENT_PARAMS_MAP.toString());
        }
        return TASK_SESSION_SEQUENCE_CURRENT_PARAMS_MAP;
    }

    /**
     * Checks proposed props against the original props for environment envOid before they are
     * saved. Returns null when there is nothing to report, or a list of localized warnings; throws
     * UnsupportedOperationException when the option would be turned off for a registered
     * environment, when parameters differ from the database values, or when a first enablement
     * finds conflicting values in other environments.
     */
    public static java.util.List<String> verifyProperies(String envOid, java.util.Hashtable origprops, java.util.Hashtable props)
    {
        java.util.List<String> warnings = null;
        // Three states: null when the option key is absent, otherwise TRUE or FALSE by a
        // case-insensitive compare with "true".
        java.lang.Boolean isSeqOrig = !origprops.containsKey(TASK_SESSION_SEQUENCE_OPTION) ? null : (STR_TRUE.equalsIgnoreCase(origprops.get(TASK_SESSION_SEQUENCE_OPTION).toString()) ? Boolean.TRUE : Boolean.FALSE);
        java.lang.Boolean isSeqNow = !props.containsKey(TASK_SESSION_SEQUENCE_OPTION) ? null : (STR_TRUE.equalsIgnoreCase(props.get(TASK_SESSION_SEQUENCE_OPTION).toString()) ? Boolean.TRUE : Boolean.FALSE);
        boolean verified = false;    // by default need to verify TSS properties
        boolean initializing = false;
        java.sql.Connection conn = null;
        com.talbevel.idmutils.Localizer exclocalizer = com.talbevel.idmutils.Localizer.getInstance("resourceBundles.IMSExceptions");
        com.talbevel.idmutils.Localizer warnlocalizer = com.talbevel.idmutils.Localizer.getInstance("resourceBundles.IMSResources");
        String methodMsg = formatMsg("verifyProperies", envOid);
        try
        {
        if(isSeqOrig == null && isSeqNow ==null)
        {
            verified = true; //no Use Task Sequence Number user property in both cases
        }
        else
        {
            conn = getConnection();
            java.util.List<String> envs = getAllSequenceEnvironments(conn);
            // A registered environment whose option is removed or set to anything but true is
            // rejected with message 11006.
            if(envs.contains(envOid) && (isSeqNow == null || !isSeqNow.booleanValue()))
            {
                // cannot be disabled for environments created alredy
                throw new UnsupportedOperationException(exclocalizer.getFormattedString("11006", new Object[] {TASK_SESSION_SEQUENCE_OPTION}));
            }
            else if(isSeqNow != null && isSeqNow.booleanValue())
            {
                // No registered environment at all means this change creates the first sequence,
                // so the initializing block below works out the parameters.
                if(envs.isEmpty())
                {
                    initializing = true; //need to initialize the database
                    // skip the comparison with the current params; they are checked while initializing
                    verified = true;
                    warnings = new java.util.ArrayList<String>(2);
                    // need message only if Use Task Sequence Number is enabled for this (first in DB) environment
                    warnings.add(warnlocalizer.getFormattedString("tasksequencenumber.option", new Object[] {TASK_SESSION_SEQUENCE_OPTION}));
                }
                else if(!envs.contains(envOid))
                {
                    // sequence is already enabled for another environment
                    warnings = new java.util.ArrayList<String>(1);
                    warnings.add(warnlocalizer.getFormattedString("tasksequencenumber.option", new Object[] {TASK_SESSION_SEQUENCE_OPTION}));
                }
            }
        }

        // Reached when the option appears in either map and no first-time initialization applies.
        // Each parameter in the database must be present in props with the same value; e.g.
        // database min 1 with props min "5" records min and throws 11001, two differences give
        // 11002.
        if(!verified)
        {
            java.util.List<String> modifiedProps = new java.util.ArrayList<String>(TASK_SESSION_SEQUENCE_PARAMS_MAP.size());
            if( conn == null) conn = getConnection();
            LinkedHashMap<String, Long> currentProps = getCurrentSequenceParameters(conn);

            Iterator itParams = TASK_SESSION_SEQUENCE_PARAMS_MAP.keySet().iterator();
            while(itParams.hasNext())
            {
                String tssparam = (String)itParams.next();
                // If the database has no parameter row the cache is empty, every key is skipped,
                // and nothing is rejected.
                if(!currentProps.containsKey(tssparam)) continue; // property is not available at the database yet
                if(props.containsKey(tssparam))
                {
                    if(!initializing)
                    {
                        long propVal = 0;
                        long curVal = 0;
                        try
                        {
                            curVal = Long.parseLong(currentProps.get(tssparam).toString());
                        }
                        catch(NumberFormatException e)
                        {
                            LOGGER.error(methodMsg + " Failed to verify '" + tssparam + "' current value: " + e.getMessage());
                            // An unparsable database value skips just that parameter, while an
                            // unparsable new value below rejects the whole change.
                            continue;
                        }

                        try
                        {
                            propVal = Long.parseLong(props.get(tssparam).toString());
                        }
                        catch(NumberFormatException e)
                        {
                            LOGGER.error(methodMsg + " Failed to verify '" + tssparam + "' new value: "+ e.getMessage());
                            throw new UnsupportedOperationException(tssparam + ": " + e.getLocalizedMessage());
                        }

                        if(propVal != curVal)
                        {
                            modifiedProps.add(tssparam);
                        }
                    }
                }
                else
                {
                    modifiedProps.add(tssparam);
                }
            }
            if(!modifiedProps.isEmpty())
            {
                // update of TSS parameters is not allowed
                throw new UnsupportedOperationException(exclocalizer.getFormattedString((modifiedProps.size() == 1) ? "11001" : "11002",
                        new Object[] {TASK_SESSION_SEQUENCE_OPTION, modifiedProps.toString()}));
            }
        }

        // Builds one value per parameter: values from props first, then for missing ones values
        // set on other environments, then defaults.
        if(initializing)
        {
            //this code is used only during DB table initialization.
            LinkedHashMap<String, java.util.Map.Entry<Long, String>> tssProps = new LinkedHashMap<String, java.util.Map.Entry<Long, String>>(TASK_SESSION_SEQUENCE_PARAMS_MAP.size());
            LinkedHashMap<String, HashMap<Long, String>> missingParams = new LinkedHashMap<String, HashMap<Long, String>>(TASK_SESSION_SEQUENCE_PARAMS_MAP.size());
            Iterator itParams = TASK_SESSION_SEQUENCE_PARAMS_MAP.keySet().iterator();
            while(itParams.hasNext())
            {
                String tssparam = (String)itParams.next();
                if(props.containsKey(tssparam)) //environment has TSS params
                {
                    // Long.valueOf throws NumberFormatException on a non-numeric value here, and
                    // it propagates to the caller.
                    tssProps.put(tssparam, new java.util.AbstractMap.SimpleEntry<Long, String>(Long.valueOf(props.get(tssparam).toString()), null));
                }
                else
                {
                    // Each missing parameter maps distinct values to an environment's friendly
                    // name; equal values collapse into one entry, keeping the name last seen.
                    missingParams.put(tssparam, new HashMap<Long, String>(1));
                }
            }
            if(missingParams.size() > 0)
            {
                Iterator keyIt;
                // go through all environments that have at least one of missing params to make sure if it set
                // there are the same value for the parameter within all environments
                for(ImsEnvironment env: new java.util.ArrayList<ImsEnvironment>(InternalServiceAccessor.getEnvironmentService().getIMSEnvironments().values()))
                {
                    if(env.getUniqueName().equals(envOid)) continue; //with this environment everything is fine

                    try
                    {
                        EnvironmentUserDefinedPropertiesDefinition def = env.getEnvironmentSettingsProvider().getEnvironmentUserDefinedPropertiesDefinition();
                        if (def != null)
                        {
                            Hashtable up = def.getUserProperties();
                            //check what params from the missed list are set for the current environment
                            keyIt = missingParams.keySet().iterator();
                            while(keyIt.hasNext())
                            {
                                String key = (String)keyIt.next();
                                if(up.containsKey(key))
                                {
                                    // Example: two environments with min 5 and one with min 7
                                    // yield {5=..., 7=...}, two distinct values, which later
                                    // counts as a conflict.
                                    missingParams.get(key).put(Long.valueOf(up.get(key).toString()), env.getFriendlyName());
                                }
                            }
                        }
                    }
                    catch (SmApiException e)
                    {
                        LOGGER.error(methodMsg + " Failed to get environment '" + env.getUniqueName() +"' user properties", e);
                    }
                }
                //build up the collection of unambiguously defined properties
                keyIt = missingParams.keySet().iterator();
                while(keyIt.hasNext())
                {
                    String key = (String)keyIt.next();
                    // No environment sets the parameter: the default is used with an empty name;
                    // exactly one distinct value is taken as is.
                    if( missingParams.get(key).size() == 0)
                    {
                        //no environment that contains this property
                        tssProps.put(key, new java.util.AbstractMap.SimpleEntry<Long, String>(TASK_SESSION_SEQUENCE_PARAMS_MAP.get(key), ""));
                    }
                    else if(missingParams.get(key).size() == 1)
                    {
                        //only one value is set for this property
                        tssProps.put(key, missingParams.get(key).entrySet().iterator().next());
                    }
                }
                //remove the parameters as they are already processed
                missingParams.keySet().removeAll(tssProps.keySet());
                // now the variable missingParams contains the params that defined for more than one environments with the different value
                // go through and create the error
                if(missingParams.size() > 0)
                {
                    StringBuilder sbParams = new StringBuilder(200);
                    keyIt = missingParams.keySet().iterator();
                    while(keyIt.hasNext())
                    {
                        String key = (String)keyIt.next();
                        HashMap<Long, String> entrymap = missingParams.get(key);
                        if(entrymap.size() > 1)
                        {
                            sbParams.append(exclocalizer.getFormattedString("11005", new Object[] {key, entrymap.values()})).append(",");
                        }
                    }
                    // Drops the trailing comma; at least one entry was appended because every
                    // remaining map holds more than one value.
                    sbParams.setLength(sbParams.length()-1);
                    // Message 11003 is used for one conflicting parameter and 11004 for several,
                    // each listing the values found.
                    throw new UnsupportedOperationException(exclocalizer.getFormattedString((missingParams.size() == 1) ? "11003" : "11004",
                            new Object[] {TASK_SESSION_SEQUENCE_OPTION, sbParams.toString()}));
                }
            }
            // When all three parameters were resolved, a second warning naming the parameter keys
            // is added to the list created in the initializing branch.
            if( tssProps.size() == TASK_SESSION_SEQUENCE_PARAMS_MAP.size())
            {
                warnings.add(warnlocalizer.getFormattedString("tasksequencenumber.params.global",
                        new Object[] {TASK_SESSION_SEQUENCE_OPTION, TASK_SESSION_SEQUENCE_PARAMS_MAP.keySet().toString()}));
            }
        }

        }
        finally
        {
            // Runs on both return and exception; conn is still null here when neither map had the
            // option and no database access was needed.
            DBConnectionUtil.closeConnection(conn);
        }
        return warnings;
    }
}
