/*
 * Holds the SQL for the MotoCare database and the names of its tables and views. Trigger rows own
 * Action rows through fk_triggerId, and Action rows point to ActionName rows; deleting a parent
 * row cascades to its Action rows. ActionEventView left-joins the three tables, so a trigger
 * without actions still appears, with null action columns.
 */
package com.motorola.motocare.data;

public interface MotoCareDbSchema {

    /**
     * The statements must run in this order, because each index and view refers to tables created
     * before it. The CHECK rejects any trigger with a timestamp of zero or below.
     */
    static final String[] CREATE_DATABASE = new String[] {
        //Trigger Table
        " CREATE TABLE Trigger(_id INTEGER  PRIMARY KEY  AUTOINCREMENT , " +
            "timestamp INTEGER  NOT NULL , timezone INTEGER  NOT NULL , " +
                "name TEXT  NOT NULL , state TEXT ,  CHECK (timestamp>0))",
        " CREATE INDEX IndexTimestamp ON Trigger(timestamp)",
        " CREATE INDEX IndexTrigger ON Trigger(name)",

        //Action Name Table
        " CREATE TABLE ActionName(_id INTEGER  PRIMARY KEY  AUTOINCREMENT , " +
                "name TEXT  NOT NULL )",
        " CREATE INDEX IndexActionName ON ActionName(name)",

        //Action Table
        " CREATE TABLE Action(_id INTEGER  PRIMARY KEY  AUTOINCREMENT , " +
            "fk_triggerId INTEGER  NOT NULL " +
                " REFERENCES Trigger(_id) ON DELETE CASCADE  ON UPDATE CASCADE , " +
            "fk_actionNameId INTEGER  NOT NULL  REFERENCES ActionName(_id) " +
                "ON DELETE CASCADE  ON UPDATE CASCADE , data TEXT , " +
            "previousState TEXT )",
        " CREATE INDEX IndexTriggerId ON Action(fk_triggerId)",
        " CREATE INDEX IndexActionNameId ON Action(fk_actionNameId)",

        // Action Event View Table
        " CREATE VIEW IF NOT EXISTS ActionEventView AS  SELECT timestamp, timezone, " +
            "Action._id AS actionId, ActionName.name AS action, " +
            "data, previousState, Trigger._id AS triggerId, Trigger.name AS trigger, " +
                "state AS triggerState FROM Trigger LEFT JOIN Action ON " +
                "Trigger._id = fk_triggerId LEFT JOIN ActionName ON " +
                "fk_actionNameId = ActionName._id",

        // Trigger Event View Table
        " CREATE VIEW IF NOT EXISTS TriggerView AS  SELECT timestamp, timezone, " +
                "_id AS triggerId, name AS trigger, state AS triggerState FROM Trigger",

        //PMaps Table
        " CREATE TABLE PMaps(_id INTEGER  PRIMARY KEY  AUTOINCREMENT , " +
                 "name TEXT  NOT NULL  UNIQUE )",
    };

    /**
     * Lists the four tables that CREATE_DATABASE creates. The views are kept separately in
     * ALL_VIEWS.
     */
    static final String ALL_TABLES[] = new String[] {
        "Trigger","ActionName","Action","PMaps"
    };

    /**
     * Names of the two views defined at the end of the table-creating statements, before PMaps.
     */
    static final String[] ALL_VIEWS = new String[] {
        "ActionEventView","TriggerView"
    };
}
