/*
 * Stores users, studies and study sessions in one SQLite file placed in the directory given to the
 * constructor. The constructor only resolves the file path; open() must run before any query,
 * because every other method uses the database field it sets, and close() releases it. open()
 * either opens an existing file or creates it, building the three tables inside a transaction.
 * Save methods turn model objects into rows, and load methods rebuild them from fixed column
 * positions that follow the CREATE TABLE order. Most failures are logged through the FileLogger
 * and reported as 0, false, null or an empty list rather than thrown.
 */
package com.tormevik.worksampler;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.util.ArrayList;

public class WSDBHelper {
    private static String DATABASE_NAME = "wsdb.sqlite";
    /**
     * Target for SQLite's user_version; a brand-new file reports 0, which createOrUpgradeDatabase
     * treats as needing tables.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Static, so each new WSDBHelper overwrites the value every instance sees, while each
     * instance's databaseFile stays fixed from the value set at its own construction.
     */
    private static File directory;

    private File databaseFile;
    /**
     * Null until open() succeeds; the query methods all dereference it, so calling them before
     * open() fails.
     */
    private SQLiteDatabase database;
    private FileLogger logger;

    public WSDBHelper( File dir, FileLogger logger )
    {
        directory = dir;
        databaseFile = new File( directory, DATABASE_NAME );
        this.logger = logger;
    }

    private void migrate( int oldVersion, int newVersion )
    {
        //TODO: This will be called on version upgrades.

    }

    /**
     * Returns false both when the file is missing and when checking it throws, such as a
     * SecurityException from File.exists, so open() then goes on to create the database.
     */
    private boolean databaseExists()
    {
        boolean result = false;

        try
        {
            if( databaseFile.exists() )
                result = true;
        }
        catch( Exception ex )
        {
            logger.logEntry( "WSDBHelper", "Exception checking for DB file. " + ex.toString() );
        }

        return result;
    }

    private void createOrUpgradeDatabase()
    {
        // openOrCreateDatabase makes the file if absent, and a new file has user_version 0.
        database = SQLiteDatabase.openOrCreateDatabase( databaseFile, null );
        int version = database.getVersion();

        if( version != DATABASE_VERSION )
        {
            // Table creation and setVersion share one transaction, so if createTables throws,
            // endTransaction rolls back both and the next attempt still sees version 0.
            database.beginTransaction();

            try
            {
                if( version == 0 )
                {
                    createTables(); //Method which will create the tables.
                }
                else
                {
                    // Any nonzero version other than DATABASE_VERSION lands here, e.g. a file at
                    // version 2 passes migrate(2, 1).
                    migrate( version, DATABASE_VERSION );
                }

                database.setVersion( DATABASE_VERSION );
                database.setTransactionSuccessful();
            }
            finally
            {
                database.endTransaction();
            }
        }
    }

    /**
     * The column order here fixes the indices that loadStudy, loadSessions and loadUser read, so
     * inserting or reordering a column shifts every index there; "if not exists" makes a rerun
     * harmless.
     */
    private void createTables()
    {
        String command;

        // With "unique on conflict replace", an insert with an existing USERID replaces the old
        // row instead of failing, which is why registerUser looks the id up first.
        command = "create table if not exists WSUSERS ( " +
                "USERID text unique on conflict replace not null, " +
                "PASSWORD text not null, " +
                "FIRSTNAME text not null, " +
                "LASTNAME text not null, " +
                "LOCATION text not null, " +
                "MOBILENUMBER text not null, " +
                "EMAIL text not null, " +
                "REGDATE text not null " +
                ");"; //~~~~end USER tbl
        database.execSQL( command );

        //New Study Table
        command = "create table if not exists WSSTUDY ( " +
                "USERID text not null, " +
                "STUDYTYPE text not null, " +
                "STUDYID text not null, " +
                "STUDYDATE text not null, " +
                "STUDYNAME text not null, " +
                "STUDYLOCATION text not null, " +
                "STUDYDESC text not null, " +
                "STUDYPHOTO text not null, " +
                "GPSLOCNAME text not null, " +
                "GPSLOCLAT real not null, " +
                "GPSLOCLONG real not null, " +
                "GPSLOCALT real not null, " +
                "SESSIONCOUNT integer not null " +
                ");"; //~~~~end STUDY tbl :)
        // WSSTUDY and WSSTUDYSESSIONS have no unique key, so saving the same id twice adds a
        // second row.
        database.execSQL( command );

        //New StudySessions Table
        command = "create table if not exists WSSTUDYSESSIONS ( " +
        "SESSIONID text not null, " +
                "STUDYID text not null, " +
                "SESSIONNAME text not null, " +
                "SESSIONSTARTDATE text not null, " +
                "SESSIONENDDATE text not null, " +
                "SESSIONVACOUNT integer not null, " +
                "SESSIONNVANCOUNT integer not null, " +
                "SESSIONNVACOUNT integer not null, " +
                "SESSIONNOTES text not null, " +
                "SESSIONPHOTO text not null, " +
                "SESSIONAUDIO text not null " +
                ");"; //~~~~end STUDYSESSIONS tbl :)
        database.execSQL( command );
    }

    /**
     * Inserts one WSSTUDY row and returns 1, or 0 after logging any exception, such as one from a
     * null study type or position. Every value is bound as text via String.valueOf; the REAL and
     * integer columns turn numeric text such as "59.91" back into numbers through SQLite type
     * affinity.
     */
    public int saveStudy( Study study )
    {
        int result = 1;

        try
        {
            String commandString = "INSERT INTO WSSTUDY (USERID, STUDYTYPE, STUDYID, STUDYDATE, STUDYNAME, STUDYLOCATION, STUDYDESC, STUDYPHOTO, GPSLOCNAME, GPSLOCLAT, GPSLOCLONG, GPSLOCALT, SESSIONCOUNT) VALUES " +
                    "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            database.execSQL( commandString, new Object[] {
                    String.valueOf( study.getUser() ),
                    study.getStudyType().name(),
                    String.valueOf( study.getStudyId() ),
                    String.valueOf( study.getFormattedDate() ),
                    String.valueOf( study.getStudyName() ),
                    String.valueOf( study.getLocationName() ),
                    String.valueOf( study.getDescription() ),
                    String.valueOf( study.getPhoto() ),
                    String.valueOf( study.getPosition().getName() ),
                    String.valueOf( study.getPosition().getLatitude() ),
                    String.valueOf( study.getPosition().getLongitude() ),
                    String.valueOf( study.getPosition().getAltitude() ),
                    String.valueOf( study.getSessionCount() ) } );
        }
        catch( Exception ex )
        {
            result = 0;
            logger.logEntry( "ERROR", ex.toString() );
        }

        return result;
    }

    /**
     * Same contract as saveStudy for one WSSTUDYSESSIONS row: 1 on success, 0 after logging. The
     * three counts go to the VA, NVAN and NVA columns in that order, and loadSessions reads them
     * back at positions 5, 6 and 7.
     */
    public int saveSession( StudySession session )
    {
        int result = 1;

        try
        {
            String commandString = "INSERT INTO WSSTUDYSESSIONS (SESSIONID, STUDYID, SESSIONNAME, SESSIONSTARTDATE, SESSIONENDDATE, SESSIONVACOUNT, SESSIONNVANCOUNT, SESSIONNVACOUNT, SESSIONNOTES, SESSIONPHOTO, SESSIONAUDIO) VALUES " +
                    "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            database.execSQL( commandString, new Object[] {
                    String.valueOf( session.getKey() ),
                    String.valueOf( session.getStudyId() ),
                    String.valueOf( session.getSessionName() ),
                    String.valueOf( session.getStartTime() ),
                    String.valueOf( session.getEndTime() ),
                    String.valueOf( session.getVaCount() ),
                    String.valueOf( session.getNvanCount() ),
                    String.valueOf( session.getNvaCount() ),
                    String.valueOf( session.getRemarks() ),
                    String.valueOf( session.getPhotoFile() ),
                    String.valueOf( session.getAudioFile() ) } );
        }
        catch( Exception ex )
        {
            result = 0;
            logger.logEntry( "ERROR", ex.toString() );
        }

        return result;
    }

    /**
     * Scans every WSSTUDY row but keeps only the last one the cursor yields, since each pass
     * overwrites study; an empty table gives null. The logger parameter is handed to the Study,
     * while errors here go to the helper's own field, hence this.logger.
     */
    public Study loadStudy( String appVersion, String deviceId, File appDir, FileLogger logger )
    {
        Study study = null;

        try
        {
            Cursor c = database.rawQuery( "select * from WSSTUDY", null );
            for( c.moveToFirst(); !c.isAfterLast(); c.moveToNext() )
            {
                // Indices follow the createTables order: 8 is GPSLOCNAME, 9 to 11 are latitude,
                // longitude and altitude, and 12 is SESSIONCOUNT.
                LocationRecord loc = new LocationRecord( c.getString( 8 ), c.getDouble( 9 ), c.getDouble( 10 ), c.getDouble( 11 ) );
                // valueOf throws IllegalArgumentException for STUDYTYPE text matching no constant;
                // the catch logs it and the method returns the study from an earlier row, or null.
                StudyType studyType =  StudyType.valueOf(c.getString( 1 ));
                study = new Study( appVersion, deviceId, appDir, logger, c.getString( 0 ), studyType,
                        c.getString( 2 ), //STUDYID
                        c.getString( 3 ), //STUDYDATE
                        c.getString( 4 ), //STUDYNAME
                        c.getString( 5 ), //STUDYLOCATION
                        c.getString( 6 ), //STUDYDESC
                        c.getString( 7 ), //STUDYPHOTO
                        loc, c.getInt( 12 ) );
            }

            c.close();
        }
        catch( Exception ex )
        {
            this.logger.logEntry( "WSDBHelper", "Exception: " + ex.toString() );
        }

        return study;
    }

    /**
     * Builds one StudySession per WSSTUDYSESSIONS row in cursor order, giving each the passed
     * photo and audio directories. An exception mid-scan is logged and the sessions read so far
     * are returned, so failure yields a shorter or empty list, never null.
     */
    public ArrayList loadSessions( String studyId, File photoDir, File audioDir )
    {
        ArrayList sessionList = new ArrayList();

        try
        {
            Cursor c = database.rawQuery( "select * from WSSTUDYSESSIONS", null );
            for( c.moveToFirst(); !c.isAfterLast(); c.moveToNext() )
            {
                StudySession session = new StudySession( c.getString( 0 ), c.getString( 1 ), photoDir, audioDir,
                        c.getString( 2 ),
                        c.getString( 3 ),
                        c.getString( 4 ),
                        c.getInt( 5 ),
                        c.getInt( 6 ),
                        c.getInt( 7 ),
                        c.getString( 8 ),
                        c.getString( 9 ),
                        c.getString( 10 ) );

                sessionList.add( session );
            }

            c.close();
        }
        catch( Exception ex )
        {
            logger.logEntry( "WSDBHelper", "Exception: " + ex.toString() );
        }

        return sessionList;
    }

    public void open()
    {
        try
        {
            // An existing file is opened as is, with no version check and no table creation; only
            // a missing file goes through createOrUpgradeDatabase, and an openDatabase failure
            // leaves database unset.
            if( databaseExists() )
                database = SQLiteDatabase.openDatabase( databaseFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE );
            else
                createOrUpgradeDatabase();
        }
        catch( Exception ex )
        {
            logger.logEntry( "ERROR", ex.toString() );
        }
    }

    public boolean userExists( UserProfile user )
    {
        boolean result = false;
        Cursor c;

        try
        {
            c = database.rawQuery( "select * from WSUSERS where USERID = ?", new String[] { String.valueOf( user.getUserId() ) } );

            // On an empty result moveToFirst leaves the cursor after the last row, so isAfterLast
            // is true and result stays false.
            c.moveToFirst();
            if( !c.isAfterLast() )
            {
                result = true;
            }

            c.close();
        }
        catch( Exception ex )
        {
            logger.logEntry( "ERROR", ex.toString() );
        }

        return result;
    }

    /**
     * count(*) always yields exactly one row, so simpleQueryForLong returns the row count,
     * narrowed to int by the cast; compileStatement sits outside the try, so its exceptions reach
     * the caller.
     */
    public int countUsers()
    {
        int result = 0;
        SQLiteStatement s;

        s = database.compileStatement( "select count(*) from WSUSERS" );

        try
        {
            result = (int) s.simpleQueryForLong();
        }
        catch( SQLiteDoneException ex )
        {
            logger.logEntry( "WSDBHelper", "Exception: " + ex.toString() );
        }
        s.close();

        return result;
    }

    /**
     * Returns 2 when the USERID is already present and nothing is written, 1 after inserting, and
     * 0 after logging an exception. The lookup first keeps the replace-on-conflict rule from
     * overwriting an existing user.
     */
    public int registerUser( UserProfile user )
    {
        int result = 1;
        String commandString;
        Cursor c;

        try
        {
            c = database.rawQuery( "select * from WSUSERS where USERID = ?", new String[] { String.valueOf( user.getUserId() ) } );

            c.moveToFirst();
            if( !c.isAfterLast() )
            {
                result = 2;
                c.close();
            }
            else
            {
                c.close();

                commandString = "INSERT INTO WSUSERS (USERID, PASSWORD, FIRSTNAME, LASTNAME, LOCATION, MOBILENUMBER, EMAIL, REGDATE) VALUES " +
                        "(?, ?, ?, ?, ?, ?, ?, ?)";

                // Values must stay in the same order as the column list above; loadUser reads them
                // back by those positions 0 to 7.
                database.execSQL( commandString, new Object[] {
                        String.valueOf( user.getUserId() ),
                        String.valueOf( user.getPassword() ),
                        String.valueOf( user.getFirstName() ),
                        String.valueOf( user.getLastName() ),
                        String.valueOf( user.getLocName() ),
                        String.valueOf( user.getMobileNumber() ),
                        String.valueOf( user.getEmail() ),
                        String.valueOf( user.getRegDate() ) } );
            }
        }
        catch( Exception ex )
        {
            result = 0;
            logger.logEntry( "ERROR", ex.toString() );
        }

        return result;
    }

    //Delete study and its corresponding sessions; true if any study or session rows were deleted
    public boolean deleteStudy(Study study)
    {
        boolean result = false;
        try{
            // Study rows are deleted first, then sessions with the same STUDYID, as two separate
            // statements with no transaction; if the second throws, the study rows stay deleted
            // and the flag reflects only the first step. Example: 0 study rows and 3 session rows
            // still return true.
            SQLiteStatement studyDelete = database.compileStatement( "delete from WSSTUDY where STUDYID = ?" );
            studyDelete.bindString( 1, String.valueOf( study.getStudyId() ) );
            int studyCount = studyDelete.executeUpdateDelete();
            if(studyCount <= 0){
                logger.logEntry( "WSDBHelper", "No Study with StudyID: " + study.getStudyId() + " to be deleted from DB. Returning");
            }else{
                logger.logEntry( "WSDBHelper", "The number of Studies with StudyID: " + study.getStudyId() + " are " +studyCount+" and are deleted from DB.");
                result = true;
            }
            studyDelete.close();

            SQLiteStatement sessionDelete = database.compileStatement("delete from WSSTUDYSESSIONS where STUDYID = ?" );
            sessionDelete.bindString( 1, String.valueOf( study.getStudyId() ) );
            int sessionCount = sessionDelete.executeUpdateDelete();
            if(sessionCount <= 0) {
                logger.logEntry( "WSDBHelper", "No Sessions associated with StudyID: " + study.getStudyId() + " to be deleted from DB. Returning");
            }else{
                logger.logEntry( "WSDBHelper", "The number of Sessions with StudyID: " + study.getStudyId() + " are " + sessionCount+" and are deleted from DB." );
                result = true;
            }
            sessionDelete.close();


        }catch( Exception ex){
            logger.logEntry( "WSDBHelper", "deleteStudy-Exception: " + ex.toString() );
        }

        return result;
    }

    //Load User data
    public UserProfile loadUser() {
        UserProfile user = null;

        try{
            // Like loadStudy, scans all WSUSERS rows and returns the last user built, or null for
            // an empty table or an exception before the first row.
            Cursor c = database.rawQuery( "select * from WSUSERS", null );
            for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
                user=new UserProfile( c.getString( 0 ), c.getString( 1 ), c.getString( 2 ), c.getString( 3 )
                ,c.getString( 4 ), c.getString( 5 ), c.getString( 6 ), c.getString( 7 ));
            }

            c.close();
        }catch( Exception e) {
            logger.logEntry("WSDBHelper", "Exception: "+ e.toString());
        }

        return user;
    }

    /**
     * Same approach as countUsers, over WSSTUDY; a missing table or unopened database throws from
     * compileStatement to the caller.
     */
    public int countStudies(){
        int totalCount = 0;

        SQLiteStatement countStudies;

        countStudies = database.compileStatement( "select count(*) from WSSTUDY" );

        try
        {
            totalCount = (int) countStudies.simpleQueryForLong();
        }
        catch( SQLiteDoneException ex )
        {
            logger.logEntry( "WSDBHelper", "Exception: " + ex.toString() );
        }
        countStudies.close();

        return totalCount;
    }


    /**
     * The null check covers a helper whose open() never set database; after closing, the field
     * still holds the closed object, so open() must run again before further queries.
     */
    public synchronized void close()
    {
        if( database != null )
            database.close();
    }

}
