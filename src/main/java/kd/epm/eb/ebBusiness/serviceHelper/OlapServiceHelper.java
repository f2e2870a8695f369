package kd.epm.eb.ebBusiness.serviceHelper;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;

/**
 * Writes cells into a model's cube.
 */
public class OlapServiceHelper {

    /**
     * Saves the cells with the save command into the cube named by the model number. The
     * connection is opened for the save and closed after it, also when it fails.
     */
    public static void saveData(SaveCommandInfo saveCommandInfo, CellSet cells, String modelNumber, boolean openConnection, boolean async) {
        OlapConnection connection = new OlapConnection(modelNumber);
        if (openConnection) {
            connection.Open();
        }
        try {
            new OlapCommand(connection, saveCommandInfo).executeSave(cells);
        } finally {
            if (openConnection) {
                connection.Close();
            }
        }
    }
}
