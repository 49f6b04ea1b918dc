/*
 * Checks that the MoLog and MtLog modules fall back to day files under log/ when the database
 * cannot be reached. Each module writes only its own kind of message there: requests for MoLog and
 * responses for MtLog. A second test shows that a log folder that cannot be created drops the line
 * without throwing.
 */
package vasp.messagelogger;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import transport.message.Response;
import transport.tcp.TcpMessageFactory;
import transport.tcp.message.ServiceRequest;

import utils.ConnectionException;
import utils.DataStores;

import vasp.TestHome;

public class FileLogTest {

    static String read(File home, String name) throws Exception {
        // The day file name ends in the current date as dd-MM-yyyy, for example MoLog.05-03-2024,
        // under log/MoLog/.
        String day = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        return new String(Files.readAllBytes(new File(home, "log/" + name + "/" + name + "." + day).toPath()), "UTF-8");
    }

    @Test
    public void withTheDatabaseGoneEachModuleWritesItsKindToTheDaysFile() throws Exception {
        File home = TestHome.create();
        try {
            // ifexists=true refuses a missing in-memory database, so initialising the store fails
            // and the modules have no database.
            DataStores.init("org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:mem:gone;ifexists=true", "SA", "",
                "select 1 from dual", true);
        } catch (ConnectionException ex) {
        }
        MoLog mo = new MoLog();
        MtLog mt = new MtLog();
        mo.instance();
        mt.instance();
        ServiceRequest request = TcpMessageFactory.createRequest("gw", "sv", "84900000001", "8085", "hi");
        Response response = request.createResponse("answer");
        // MtLog goes through the same loop as MoLog, so both get the request and the response.
        for (MoLog log : new MoLog[]{mo, mt}) {
            log.log(request);
            log.log(response);
            log.destroy();
        }
        // Called after every module is destroyed, so the day files are complete before they are
        // read.
        FileServiceLog.destroyAll();
        // Each line is tab-separated, and its second field is the message's text form. MoLog kept
        // the request and MtLog the response.
        assertEquals(request.debugString(), read(home, "MoLog").split("\t")[1].trim());
        assertEquals(response.debugString(), read(home, "MtLog").split("\t")[1].trim());
    }

    @Test
    public void aLogFolderThatCannotBeMadeDropsTheLineWithoutFailing() throws Exception {
        File home = TestHome.create();
        // A plain file named "log" takes the folder's place, so the log folder cannot be created.
        TestHome.write(home, "log", "a file where the folder would be");
        FileServiceLog.getFileServiceLog("Unwritable").log(TcpMessageFactory.createRequest("gw", "sv", "849", "8085", "hi"));
    }
}
