/*
 * Replays events saved as text records in a per-context events directory, posting recent ones
 * through the event service and writing back those left unposted. run calls readEvents, postEvents
 * and persistEvents in that order, and they share one map of file name to task id to sorted event
 * list. readEvents fills the map and deletes each file it finishes, postEvents removes every event
 * it posts, and persistEvents rewrites each file from what remains, so that removal decides what
 * survives. The resubmission policy bounds how many task ids are handled, the pause between posts
 * and how old an event may be.
 */
package com.talbevel.ims.bootstrap;

import com.talbevel.idmutils.ApplicationInfoHelper;
import com.talbevel.ims.persistence.DBDAOFactory;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.llsdk6.imsapi.managedobject.TaskResubmissionPolicy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class EventPostingThread implements Runnable
{
    // -----------------
    // STATIC VARIABLES
    // -----------------
    private static final Logger logger = Logger.getLogger("ims.tmt.EventPostingThread");

    //Event properties
    private static final String IMS_PRIORITY = "ims_priority";
    /**
     * Together with IMS_PRIORITY these keys form a record: persistEvents writes one key=value line
     * per key, and readEvents loads the lines with Properties and reads them back by key.
     */
    private static final String IMS_ENV_OID = "ims_envOID";
    private static final String IMS_EVENT_ID = "ims_eventID";
    private static final String IMS_TASK_ID = "ims_taskID";

    //Events temp directory
    private static final String EVENTS_TMP_DIR = System.getProperty("user.dir") + File.separator +
            "iam" + File.separator +
            ApplicationInfoHelper.getInstance().getUserContext().replace('/', File.separatorChar) +
            File.separator + "events";

    private static final String NEW_LINE = "\n";

    /**
     * A line starting with this holds the posted date for the records after it; a line that is
     * only this is skipped, and one met inside a record ends that record.
     */
    private static final String COMMENT = "#";

    // ------------------
    // INSTANCE VARIABLES
    // ------------------
    private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy");
    EventServiceImpl eventServiceImpl = null;
    /**
     * Supplies the task count limit, the delay between posts and the history window used by
     * readEvents and postEvents.
     */
    TaskResubmissionPolicy taskResubmissionPolicy = null;

    /**
     * Prefixes the name of the scratch file that persistEvents writes before renaming it over the
     * original file name.
     */
    String envUniqueId = null;

    // --------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    // --------------------------------------------------------------------------------------------

    public EventPostingThread(TaskResubmissionPolicy taskResubmissionPolicy,
                              EventServiceImpl eventServiceImpl,
                              String envUniqueId)
    {
        this.taskResubmissionPolicy = taskResubmissionPolicy;
        this.eventServiceImpl = eventServiceImpl;
        this.envUniqueId = envUniqueId;
    }

    // --------------------------------------------------------------------------------------------
    // PUBLIC METHODS
    // --------------------------------------------------------------------------------------------

    public void run()
    {
        // Read and post the events, if any, which were saved in the events tmp directory.
        // After event posting store the events which have still not been posted

        Map<String, Map<String, List<EventInfo>>> eventsFileEventsMap = readEvents();

        // A missing directory gives null, and a directory with no complete record, or a failure in
        // the first file, gives an empty map; either way nothing is posted and no file is
        // rewritten.
        if (eventsFileEventsMap == null || eventsFileEventsMap.isEmpty())
        {
            return;
        }

        // Post events
        postEvents(eventsFileEventsMap.values());

        // Persist unscheduled events
        persistEvents(eventsFileEventsMap);
    }

    /**
     * Returns file name -> (task id -> events sorted). Each file is deleted once read. Returns
     * null when the directory is missing; when a line fails to parse, returns the events of the
     * files read before it.
     */
    private Map<String, Map<String, List<EventInfo>>> readEvents()
    {
        BufferedReader bufferedReader = null;

        String line = null;

        File eventDirectory = null;
        //key is the event file name
        //value is the map having key as task session id and value as the list of its events
        Map<String, Map<String, List<EventInfo>>> eventsFileNameTasksessionIdEventsIdMap = null;
        File currentEventFile = null;
        try
        {
            //Get the total task count to be posted per environment
            int resubmissionTaskCount = taskResubmissionPolicy.getResubmitTaskCount();
            int resubmissionTaskCountIndex = 0;

            //Events directory
            eventDirectory = new File(EVENTS_TMP_DIR);

            //Return if directory does not exists
            if (!eventDirectory.exists())
                return null;

            String envOID = null;
            String eventID = null;
            String eventPriority = null;
            String taskID = null;

            // listFiles returns null when the path exists but is not a directory; the for loop
            // then throws into the catch, which returns the still empty map.
            File[] eventFiles = eventDirectory.listFiles();

            bufferedReader = null;

            eventsFileNameTasksessionIdEventsIdMap = new HashMap<String, Map<String, List<EventInfo>>>();

            for (File eventFile : eventFiles)
            {
                if (resubmissionTaskCountIndex > resubmissionTaskCount) return eventsFileNameTasksessionIdEventsIdMap;

                currentEventFile = eventFile;

                bufferedReader = new BufferedReader(new FileReader(eventFile));

                line = null;
                // Reset per file, so a date never carries over from a previous file; within a file
                // each date line applies to every record after it until the next date line.
                Date eventPostedDate = null;

                Map<String, List<EventInfo>> tasksessionIdEventsIdMap = null;
                while ((resubmissionTaskCountIndex < resubmissionTaskCount) && ((line = bufferedReader.readLine()) != null))
                {
                    if (line.trim().equals(COMMENT))
                        continue;

                    if (line.startsWith(COMMENT))
                    {
                        // The pattern matches what Date.toString produces in persistEvents, since
                        // the Z pattern also accepts zone names such as UTC when parsing; a
                        // malformed date throws ParseException into the catch.
                        eventPostedDate = dateFormat.parse(line.substring(1));
                        continue;
                    }

                    // A record's lines are read by key, since writeEvents stores them with
                    // Properties.store in no fixed order. A blank or "#" line before the fourth
                    // ends the record, and no event is recorded for it.
                    Properties record = new Properties();
                    int recordLines = 0;
                    do
                        record.load(new StringReader(line));
                    // Stops after four loaded lines, at end of file, or at a blank or # line, and
                    // that stopping line is consumed without the outer loop seeing it. Example:
                    // ims_priority=5, ims_envOID=e1, ims_eventID=v1, ims_taskID=t1 give
                    // recordLines 4.
                    while (++recordLines < 4 && (line = bufferedReader.readLine()) != null
                            && !line.trim().equals("") && !line.startsWith(COMMENT));
                    // No default here, so a record without a priority reaches Integer.parseInt as
                    // null, and the resulting NumberFormatException ends reading through the
                    // catch.
                    eventPriority = record.getProperty(IMS_PRIORITY);
                    // The defaults keep the previous record's env and event ids when this record
                    // lacks those keys; the variables live outside the file loop, so the
                    // carry-over also crosses files.
                    envOID = record.getProperty(IMS_ENV_OID, envOID);
                    eventID = record.getProperty(IMS_EVENT_ID, eventID);
                    taskID = record.getProperty(IMS_TASK_ID);

                    if (recordLines == 4)
                    {
                        if (taskID == null)
                        {
                            //the record has no task id, hence get it from persistence layer
                            Map<String, String> tasksessionDetailsMap = PersistenceProviderFactory.getPersistenceProvider(envOID).getTaskSessionEnvironmentIdEventPriority(eventID);
                            // Looked up by event id in the envOID environment's persistence
                            // provider.
                            taskID = tasksessionDetailsMap.get(DBDAOFactory.TS_ID);
                        }

                        EventInfo event = new EventInfo(taskID, envOID, eventID, Integer.parseInt(eventPriority), eventPostedDate);

                        // Grouping is by file name first, so events for the same task id in two
                        // files end up in separate lists.
                        tasksessionIdEventsIdMap = eventsFileNameTasksessionIdEventsIdMap.get(eventFile.getName());
                        if (tasksessionIdEventsIdMap == null)
                        {
                            tasksessionIdEventsIdMap = new HashMap<String, List<EventInfo>>();
                            eventsFileNameTasksessionIdEventsIdMap.put(eventFile.getName(), tasksessionIdEventsIdMap);
                        }

                        List<EventInfo> eventInfoList = tasksessionIdEventsIdMap.get(taskID);
                        if (eventInfoList == null)
                        {
                            eventInfoList = new ArrayList<EventInfo>();
                            tasksessionIdEventsIdMap.put(taskID, eventInfoList);
                        }
                        eventInfoList.add(event);
                    }
                }

                //a file without any event has no map
                if (tasksessionIdEventsIdMap != null)
                {
                    for (List eventsList : tasksessionIdEventsIdMap.values())
                    {
                        // Sorted by EventInfo's own ordering, which is the order postEvents posts
                        // each task's events in.
                        Collections.sort(eventsList);
                    }
                }

                bufferedReader.close();
                // A file is deleted only after a full, successful read, so a file that fails
                // midway stays on disk and a later run reads it again; deleteOnExit is the
                // fallback when delete fails.
                if (!eventFile.delete())
                    eventFile.deleteOnExit();
            }

            return eventsFileNameTasksessionIdEventsIdMap;
        }
        catch (Exception e)
        {
            // The file being read is not deleted, so its events are left out; events of the files
            // already read and deleted are returned.
            logger.error(e.toString());
            // Without this removal, the failing file's events would be posted now and again when
            // that file is read later.
            if (eventsFileNameTasksessionIdEventsIdMap != null && currentEventFile != null)
                eventsFileNameTasksessionIdEventsIdMap.remove(currentEventFile.getName());
            return eventsFileNameTasksessionIdEventsIdMap;
        }
        finally
        {
            try
            {
                // Closes the reader left open when the loop exits through an exception; after a
                // normal pass it is already closed.
                if (bufferedReader != null)
                    bufferedReader.close();
            }
            catch (IOException e)
            {
                logger.error(e.toString());
            }
        }
    }

    private void postEvents(Collection<Map<String, List<EventInfo>>> tasksessionIdEventsIdMap)
    {
        try
        {
            int timeIntervalInMinutes = taskResubmissionPolicy.getTaskResubmissionTimeIntervalInMinutes();
            int timeIntervalInSeconds = taskResubmissionPolicy.getTaskResubmissionTimeIntervalInSeconds();

            // Delay in milliseconds between posts, e.g. 2 minutes and 30 seconds give (2 * 60 +
            // 30) * 1000 = 150000.
            long timeDelayInTaskResubmission = (timeIntervalInMinutes * 60 + timeIntervalInSeconds) * 1000;

            //Get the total task count to be posted per environment
            int resubmissionTaskCount = taskResubmissionPolicy.getResubmitTaskCount();
            // Counts task ids, not events, across all files: with a count of 2, only the first two
            // task-id entries met, in HashMap iteration order, are handled, and the rest keep all
            // their events for persistEvents.
            int resubmissionTaskCountIndex = 0;

            //Get the task history max validity
            int daysOld = taskResubmissionPolicy.getTaskHistoryInDays();
            int hoursOld = taskResubmissionPolicy.getTaskHistoryInHours();

            Calendar currentTime = Calendar.getInstance();
            // The cutoff is now minus the history window; e.g. 1 day and 6 hours makes every event
            // dated more than 30 hours ago ineligible.
            currentTime.add(Calendar.DAY_OF_YEAR, 0 - daysOld);
            currentTime.add(Calendar.HOUR, 0 - hoursOld);

            Iterator<Map<String, List<EventInfo>>> tasksessionIdEventsIdMapIterator = tasksessionIdEventsIdMap.iterator();

            while (resubmissionTaskCountIndex < resubmissionTaskCount && tasksessionIdEventsIdMapIterator.hasNext())
            {
                Map<String, List<EventInfo>> tasksessionIdEventsListMap = tasksessionIdEventsIdMapIterator.next();
                Iterator<Map.Entry<String, List<EventInfo>>> tasksessionIdEventsListEntryIterator = tasksessionIdEventsListMap.entrySet().iterator();

                while (resubmissionTaskCountIndex < resubmissionTaskCount && tasksessionIdEventsListEntryIterator.hasNext())
                {
                    Map.Entry<String, List<EventInfo>> tasksessionIdEventsList = tasksessionIdEventsListEntryIterator.next();
                    String taskId = tasksessionIdEventsList.getKey();

                    ListIterator<EventInfo> eventsInfoListIterator = tasksessionIdEventsList.getValue().listIterator();
                    while (eventsInfoListIterator.hasNext())
                    {
                        EventInfo eventInfo = eventsInfoListIterator.next();

                        // Stale events are skipped but not removed, so persistEvents writes them
                        // back to their file.
                        if (eventInfo.getPostedDate().before(currentTime.getTime()))
                        {
                            continue;
                        }

                        eventServiceImpl.postEvent(eventInfo.getTaskId(),
                                eventInfo.getEventId(),
                                eventInfo.getEnvId(),
                                eventInfo.getEventPriority());
                        // Removal through the iterator marks the event as posted, and
                        // persistEvents writes only what remains; because it follows postEvent, an
                        // event whose post throws stays in its list.
                        eventsInfoListIterator.remove();
                        // Sleeps after every posted event, including a task's last one, but not
                        // after skipped ones.
                        Thread.currentThread().sleep(timeDelayInTaskResubmission);
                    }

                    // Incremented once per task-id entry, even when all of its events were stale.
                    resubmissionTaskCountIndex++;
                }
            }
        }
        catch (Exception e)
        {
            // Any failure ends all posting; run still calls persistEvents, so unposted events,
            // including the one that failed, are written back.
            logger.error(e.toString());
        }
    }

    private void persistEvents(Map<String, Map<String, List<EventInfo>>> eventsFileEventListMap)
    {
        Iterator<Map.Entry<String, Map<String, List<EventInfo>>>> eventsFileEventsIterator = eventsFileEventListMap.entrySet().iterator();
        while (eventsFileEventsIterator.hasNext())
        {
            Map.Entry<String, Map<String, List<EventInfo>>> entry = eventsFileEventsIterator.next();

            String eventFileName = entry.getKey().toString();
            Map<String, List<EventInfo>> tasksessionIdEventsIdMap = entry.getValue();

            Collection col = tasksessionIdEventsIdMap.values();

            // Counts task ids, not events: a file whose events were all posted still has its
            // task-id keys with empty lists, so an empty file is written back.
            if (col.size() == 0)
                continue;

            BufferedWriter eventsFileWriter = null;
            // Events are written to the scratch name envUniqueId + "_Remaining" + name, then
            // renamed to the original name, where the next readEvents finds them; if the rename
            // fails, the scratch file stays and a later run reads it as a separate file.
            File eventsFile = new File(EVENTS_TMP_DIR + File.separator + envUniqueId + "_Remaining" + eventFileName);
            File tempFile = new File(EVENTS_TMP_DIR + File.separator + eventFileName);

            try
            {
                eventsFileWriter = new BufferedWriter(new FileWriter(eventsFile));

                Iterator<Map.Entry<String, List<EventInfo>>> tasksessionIdEventsIdListIterator = tasksessionIdEventsIdMap.entrySet().iterator();
                while (tasksessionIdEventsIdListIterator.hasNext())
                {
                    Map.Entry<String, List<EventInfo>> tasksessionEntry = tasksessionIdEventsIdListIterator.next();

                    String tasksessionId = tasksessionEntry.getKey();
                    List<EventInfo> eventsInfoList = tasksessionEntry.getValue();

                    for (int index = 0; index < eventsInfoList.size(); index++)
                    {
                        // Each event takes five lines, matching readEvents: a # date line followed
                        // by four key=value lines, with no blank line between events.
                        EventInfo event = eventsInfoList.get(index);

                        // write event: posted date, priority, env id, event id and task id
                        eventsFileWriter.write(COMMENT + event.getPostedDate().toString() + NEW_LINE +
                                IMS_PRIORITY + "=" + event.getEventPriority() + NEW_LINE +
                                IMS_ENV_OID + "=" + event.getEnvId() + NEW_LINE +
                                IMS_EVENT_ID + "=" + event.getEventId() + NEW_LINE +
                                IMS_TASK_ID + "=" + event.getTaskId() + NEW_LINE);
                    }
                }
            }
            catch (IOException e)
            {
                // An IOException stops writing this file, yet the finally block still attempts the
                // close and the rename, so the events written so far can replace the original
                // file.
                logger.error(e.toString());
            }
            finally
            {
                try
                {
                    if (eventsFileWriter != null)
                    {
                        eventsFileWriter.flush();
                        eventsFileWriter.close();
                    }

                    if (eventsFile.renameTo(tempFile) && !eventsFile.delete())
                        eventsFile.deleteOnExit();
                }
                catch (IOException e)
                {
                    logger.error(e.toString());
                }
            }
        }
    }
}
