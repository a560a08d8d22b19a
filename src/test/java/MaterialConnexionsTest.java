/*
 * Runs the update and clean programs through mxMain on small databases written to temporary files,
 * then checks the MQL lines they write. The database helper writes one object per line, and
 * connection builds a connection line whose path-element selects repeat once per element, in
 * order. Output files go to the working directory under fixed names, so each test starts by
 * deleting them. The mqlLines helper keeps only mod path and delete bus lines, sorted, so
 * assertions ignore other lines and write order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import matrix.db.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs both programs through mxMain on small databases and reads the MQL files they write. */
public class MaterialConnexionsTest
{
    /**
     * Default script names, relative to the working directory; the absence checks below depend on
     * these exact paths.
     */
    private static final String UPDATE_FILE = "MaterialUpdateConnections.mql";
    private static final String CLEAN_FILE = "MaterialCleanConnections.mql";
    private static final String A32 = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs before each test, so a file left by an earlier test cannot satisfy or break an existing
     * or absent check.
     */
    @Before
    public void removeOldFiles() throws Exception
    {
        Files.deleteIfExists(Paths.get(UPDATE_FILE));
        Files.deleteIfExists(Paths.get(CLEAN_FILE));
    }

    @Test
    public void updateWritesTheNewStampOfEachOutOfDateElement() throws Exception
    {
        // Here a stamp of 42 is expected as thirty 'A's then "42", and -99 as thirty 'F's then
        // "99". P3's element already holds thirty-one 'A's then "7", which matches its stamp 7, so
        // it gets no line. I1's -1 yields its own updatestamp.
        Context context = database(
                "bus type=Part physicalid=P1 updatestamp=OWN1 attribute[PLMEntity.C_updatestamp]=42",
                "bus type=Part physicalid=P2 updatestamp=OWN2 attribute[PLMEntity.C_updatestamp]=-99",
                "bus type=Part physicalid=P3 updatestamp=OWN3 attribute[PLMEntity.C_updatestamp]=7",
                "rel physicalid=I1 updatestamp=1234567890ABCDEF1234567890ABCDEF attribute[PLMInstance.C_updatestamp]=-1",
                connection("C1", "PA 1 OLD P1 businessobject", "PA 2 " + A32.substring(1) + "7 P3 businessobject"),
                connection("C2", "PB 1 OLD I1 connection", "PB 2 OLD P2 businessobject"));
        // A return of 0 is checked here as the success status.
        assertEquals(0, new VPLMMaterialUpdateConnexions_mxJPO().mxMain(context, new String[0]));
        assertEquals(Arrays.asList("mod path PA element 1 proxystamp " + A32.substring(2) + "42;",
                "mod path PB element 1 proxystamp 1234567890ABCDEF1234567890ABCDEF;",
                "mod path PB element 2 proxystamp " + A32.replace('A', 'F').substring(2) + "99;"),
                mqlLines(UPDATE_FILE));
    }

    @Test
    public void cleanDeletesEachConnectionWithAMissingEndOnce() throws Exception
    {
        Context context = database(
                "bus type=Part physicalid=P1",
                "rel physicalid=I1",
                connection("C1", "PA 1 S P1 businessobject", "PA 2 S I1 connection"),
                connection("C2", "PB 1 S GONE businessobject", "PB 2 S I1 connection"),
                connection("C3", "PC 1 S P1 businessobject", "PC 2 S IGONE connection"),
                connection("C4", "PD 1 S GONE2 businessobject", "PD 2 S IGONE2 connection"));
        // C1 has both ends and is kept; C4 is missing both ends but appears once in the expected
        // list.
        assertEquals(0, new VPLMMaterialCleanConnexions_mxJPO().mxMain(context, new String[0]));
        assertEquals(Arrays.asList("delete bus C2;", "delete bus C3;", "delete bus C4;"), mqlLines(CLEAN_FILE));
    }

    @Test
    public void inputFileRestrictsTheScanToItsIdsInEveryBatchAndOutputFileNamesCleansFile() throws Exception
    {
        Context context = database(
                "bus type=Part physicalid=P1 updatestamp=OWN1 attribute[PLMEntity.C_updatestamp]=1",
                connection("C1", "PA 1 OLD P1 businessobject", "PA 2 S GONE businessobject"),
                connection("C2", "PB 1 OLD P1 businessobject", "PB 2 S GONE businessobject"),
                connection("C3", "PC 1 OLD P1 businessobject", "PC 2 S GONE businessobject"));
        // 499 placeholders plus C1 first and C3 last give 501 ids, so C3 lies past the first 500.
        List<String> ids = new ArrayList<String>(Collections.nCopies(499, "NONE"));
        ids.add(0, "C1");
        ids.add("C3");
        File input = folder.newFile("ids.txt");
        Files.write(input.toPath(), ids);
        String output = folder.getRoot() + "/clean.mql";

        // Each program gets its own array, because the clean run adds -outputfile.
        new VPLMMaterialUpdateConnexions_mxJPO().mxMain(context, new String[] { "-inputfile", input.getPath() });
        new VPLMMaterialCleanConnexions_mxJPO().mxMain(context, new String[] { "-inputfile", input.getPath(), "-outputfile", output });

        // A stamp of 1 gives thirty-one 'A's then "1".
        String stamp = " proxystamp " + A32.substring(1) + "1;";
        // PB is absent because C2 is not in the id file, although its element is just as out of
        // date.
        assertEquals(Arrays.asList("mod path PA element 1" + stamp, "mod path PC element 1" + stamp), mqlLines(UPDATE_FILE));
        assertEquals(Arrays.asList("delete bus C1;", "delete bus C3;"), mqlLines(output));
        // With -outputfile given, the default clean script is not created at all.
        assertFalse(new File(CLEAN_FILE).exists());
    }

    @Test
    public void nothingOutOfDateOrBrokenWritesNoFile() throws Exception
    {
        Context context = database(
                "bus type=Part physicalid=P1 updatestamp=OWN1 attribute[PLMEntity.C_updatestamp]=-1",
                connection("C1", "PA 1 OWN1 P1 businessobject"));
        new VPLMMaterialUpdateConnexions_mxJPO().mxMain(context, new String[0]);
        new VPLMMaterialCleanConnexions_mxJPO().mxMain(context, new String[0]);
        assertFalse(new File(UPDATE_FILE).exists());
        assertFalse(new File(CLEAN_FILE).exists());
    }

    @Test
    public void aMissingInputFileOrAnUnwritableScriptFailsTheRun() throws Exception
    {
        Context context = database(
                "bus type=Part physicalid=P1 updatestamp=OWN1 attribute[PLMEntity.C_updatestamp]=-1",
                connection("C1", "PA 1 OLD P1 businessobject"));
        String[] args = { "-inputfile", folder.getRoot() + "/missing.txt" };
        // The missing input file must fail the run before any script file is created.
        assertThrows(FileNotFoundException.class, () -> new VPLMMaterialUpdateConnexions_mxJPO().mxMain(context, args));
        assertFalse(new File(UPDATE_FILE).exists());
        assertThrows(FileNotFoundException.class, () -> new VPLMMaterialCleanConnexions_mxJPO().mxMain(context, args));
        // A directory at the script's path makes writing the update script fail with an
        // IOException.
        new File(UPDATE_FILE).mkdir();
        assertThrows(IOException.class, () -> new VPLMMaterialUpdateConnexions_mxJPO().mxMain(context, new String[0]));
    }

    /** A CATMatConnection line; each element is "pathid order proxystamp physicalid kind". */
    private static String connection(String id, String... elements)
    {
        // Every element appends the same five select names, so Context stores each one as a list
        // in element order.
        StringBuilder line = new StringBuilder("bus type=CATMatConnection physicalid=" + id);
        String[] selects = { "pathid", "order", "proxystamp", "physicalid", "kind" };
        for (String element : elements)
        {
            // Each element string must hold at least five space-separated words; fewer throws
            // ArrayIndexOutOfBoundsException.
            String[] values = element.split(" ");
            for (int i = 0; i < selects.length; i++)
                line.append(" paths[SemanticRelation].path.element.").append(selects[i]).append('=').append(values[i]);
        }
        return line.toString();
    }

    private Context database(String... lines) throws Exception
    {
        // newFile gives a fresh, uniquely named file per call inside the rule's folder, which is
        // removed after the test.
        File file = folder.newFile();
        Files.write(file.toPath(), Arrays.asList(lines));
        return new Context(file.getPath());
    }

    /** The mod path and delete bus lines of an MQL file, sorted. */
    private static List<String> mqlLines(String file) throws Exception
    {
        List<String> lines = new ArrayList<String>();
        for (String line : Files.readAllLines(Paths.get(file)))
            if (line.startsWith("mod path") || line.startsWith("delete bus"))
                lines.add(line.trim());
        Collections.sort(lines);
        return lines;
    }
}
