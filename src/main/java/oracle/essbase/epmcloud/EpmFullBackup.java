/*
 * Backs up multidimensional Essbase cubes in up to four steps per cube: invalid block header
 * check, cube validation, level 0 data export and database archive. Each step writes a file under
 * the output folder, named after the application and cube with a step suffix. Callers set the
 * connection handle and output folder before run or runAll. The constructor turns an integer
 * option mask into flags that only runAll follows. Each step sends its own failure notification
 * and returns false, which stops the later steps for that cube.
 */
package oracle.essbase.epmcloud;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.datasource.IEssCube;
import com.essbase.api.datasource.IEssOlapApplication;
import com.essbase.api.datasource.IEssOlapServer;
import com.essbase.api.domain.IEssServer;

import java.io.File;

import oracle.essbase.epmcloud.util.CloudHelper;

public class EpmFullBackup extends EpmBase {
    
    static final String ESS_ERR_VALIDATION = CloudHelper.getPropertyMessage("ESS_ERR_VALIDATION");
    static final String ESS_ERR_EXPORTDATA_LEVEL0 = CloudHelper.getPropertyMessage("ESS_ERR_EXPORTDATA_LEVEL0");
    static final String ESS_ERR_ARCHIVE = CloudHelper.getPropertyMessage("ESS_ERR_ARCHIVE");

    /**
     * When either property is "true", the validation steps or the level 0 export return success
     * without doing any work, whatever the option mask says.
     */
    static final boolean ESS_DISABLE_VALIDATE = new Boolean(CloudHelper.getProperty("ESS_DISABLE_VALIDATE"));
    static final boolean ESS_DISABLE_EXPORTLEVEL0 = new Boolean(CloudHelper.getProperty("ESS_DISABLE_EXPORTLEVEL0"));
    
    

    private IEssServer connectionHandle;
    private String outputFolder;
    /**
     * Set only by the constructor's option mask and read only by runAll.
     */
    private boolean bValidate = false;
    private boolean bExportLevel0 = false;
    private boolean bBackup = false;

    /**
     * The options act as a bit mask: 4 selects archive, 2 selects the level 0 export and 1 selects
     * validation, so 7 enables all three.
     */
    public EpmFullBackup(int options) {
        int opt = options;
        // Trace for 6: 6 % 4 = 2 differs from 6, so backup is set and opt becomes 2; 2 % 2 = 0
        // differs, so export is set and opt becomes 0, leaving validation off. Any value of 4 or
        // more sets backup, even 8.
        int res = opt % 4;
        if (res != opt) {bBackup = true; opt = res;}
        res = opt % 2;
        if (res != opt) {bExportLevel0 = true; opt = res;}

        if (opt == 1) { //Can be 0 or 1
           bValidate = true; 
        }

        printDebug("BACKUP OPTIONS:" + options + ":" + bValidate + " " + bExportLevel0 + " " + bBackup);
    }


    public IEssServer getConnectionHandle() {
        return connectionHandle;
    }

    public void setConnectionHandle(IEssServer connectionHandle) {
        this.connectionHandle = connectionHandle;
    }

    public String getOutputFolder() {
        return outputFolder;
    }

    public void setOutputFolder(String outputFolder) {
        this.outputFolder = outputFolder;
    }


    /* Backup single cube */
    public void run(String pApp,String pDB) throws EssException {

        // Runs both validations, the export and the archive for one named cube, ignoring the
        // option flags, and stops at the first step that returns false. Exceptions from the lookup
        // calls reach the caller, because the steps catch only their own failures.
        IEssOlapServer serverHandle = (IEssOlapServer)getConnectionHandle();
        IEssCube cube = serverHandle.getApplication(pApp).getCube(pDB); //Input get app and db

        boolean bContinue;
        bContinue = validateDataLog(cube, pApp, pDB);
        // clearActive runs after every step, before the result is checked, so it happens whether
        // the step succeeded or failed.
        cube.clearActive();
        if (!bContinue) { return;}
		
		//Validate Error Logs
		bContinue = validateErrorLog(cube, pApp, pDB);
        cube.clearActive();
        if (!bContinue) { return;}
		

        bContinue = exportLevel0(cube, pApp, pDB);
        cube.clearActive();
        if (!bContinue) { return;}
		
        backup(cube, pApp, pDB);
        cube.clearActive();

    }

    /***************
     * Backup all dbs for all apps
     *******************/

    public boolean runAll() throws EssException {
        IEssOlapServer serverHandle = (IEssOlapServer)getConnectionHandle();
        IEssIterator appIter;
        IEssIterator cubeIter;
        String pApp;
        String pDB;
        boolean bContinue;
        // Stays true only if every enabled step succeeds for every multidimensional cube. A failed
        // step skips the rest of that cube's steps, but the loop goes on to the next cube.
        boolean bSucc = true;

        try {
            appIter = serverHandle.getApplications();

            for (int i=0; i < appIter.getCount(); i++) {

                IEssOlapApplication oApp = (IEssOlapApplication)appIter.getAt(i);
                
                // Applications of any other storage type are skipped and never affect the result.
                if (oApp.getDataStorageType() != IEssOlapApplication.EEssDataStorageType.MULTIDIMENSIONAL) { continue; }  //backup MDB apps only
                
                pApp = oApp.getName();
                cubeIter = oApp.getCubes();
                for (int j=0; j < cubeIter.getCount(); j++) {
                    IEssCube cube = (IEssCube)cubeIter.getAt(j);
                    pDB = cube.getName();

                    if (bValidate) {
                    	
                        //Validate Data Logs - ibh written to pDBNameFile
                        bContinue = validateDataLog(cube, pApp, pDB);
                        cube.clearActive();
                        if (!bContinue) { 
							if ( bSucc == true) { bSucc = false; }
							continue; 
						}
						
						//Validate Error Logs
						bContinue = validateErrorLog(cube, pApp, pDB);
                        cube.clearActive();
                        if (!bContinue) { 
							if ( bSucc == true) { bSucc = false; }
							continue; 
						}
						
                    }

                    if (bExportLevel0) {
                        bContinue = exportLevel0(cube, pApp, pDB);
                        cube.clearActive();
                        if (!bContinue) { 
							if ( bSucc == true) { bSucc = false; }
							continue; 
						}
						
                    }
                    if (bBackup) {
                        bContinue = backup(cube, pApp, pDB);
                        // Archive is the last step, so a failure needs no continue; clearActive
                        // still runs afterwards.
                        if (!bContinue && bSucc == true) { bSucc = false; }
                        cube.clearActive();
                    }

                }
                
            }
        } catch (Exception e ) {
           // This also catches runtime errors from the iterators and casts, and it ends the whole
           // run with false without sending a notification.
           bSucc = false;
        }

        return bSucc;
    }


    /********************
    * Validate Data logs
    **********************/
    private boolean validateDataLog(IEssCube cube, String pApp, String pDB) {
        if (ESS_DISABLE_VALIDATE) {return true;}
        
            String pAppDBFile = pApp+"."+pDB;        
            // With output folder /out, app Sample and cube Basic, this gives
            // /out/Sample.Basic.val_log.ibh.
            String pDBNameFile = getOutputFolder()+"/"+pAppDBFile+".val_log.ibh";

        try { 
            cube.locateInvalidBlockHeaders();
            cube.getInvalidBlockHeaders(pDBNameFile);
            printDebug("Validated-1 for Invalid block headers: "+pAppDBFile);

            //Get file size, if > 0 then invalid
            File f = new File(pDBNameFile);
            // A non-empty file means invalid headers were listed; File.length returns 0 for a
            // missing file, so a missing report counts as a pass.
            if ( f.length() > 0l) {
               String msg = "Error in validating data for " + pAppDBFile + " - check invalid block header log file " + pDBNameFile;
               notify(ESS_ERR_VALIDATION, msg);
               return false;
            } 

            return true;
            
        } catch (EssException e) {
            String msg = "Validation-1 IBH failed for: "+pApp+"."+pDB +" - "+ e.getMessage();
            notify(ESS_ERR_VALIDATION, msg);
            return false;
        } catch (Exception e) {
            String msg = "Validation for: "+pApp+"."+pDB +" - "+ e.getMessage();
            notify(ESS_ERR_VALIDATION, msg);
            return false;
        }
    }


    /******************************
    * Validate Error logs
    * Create a err file for a db
    *******************************/
    private boolean validateErrorLog(IEssCube cube, String pApp, String pDB) {
        if (ESS_DISABLE_VALIDATE) {return true;}
        
            String pAppDBFile = pApp+"."+pDB;
            String pDBNameFile = getOutputFolder()+"/"+pAppDBFile+".val_err.err";

        try { 
            // validateCube writes its findings to the named file, and only a file that exists and
            // is non-empty counts as a failure.
            cube.validateCube(pDBNameFile); 
            printDebug("Validated-2 for Invalid log files: "+pAppDBFile);

            //Get file size, if > 0 then invalid
            File f = new File(pDBNameFile);
            if ( f.exists() && f.length() > 0l) {
               String msg = "Error in validating-2 invalid log files for " + pAppDBFile + " - check log file " + pDBNameFile;
               notify(ESS_ERR_VALIDATION, msg);
               return false;
            }

            return true;

        } catch (EssException e) {
            String msg = "Validation-2 failed for: "+pApp+"."+pDB +" - "+ e.getMessage();
            notify(ESS_ERR_VALIDATION, msg);
            return false;
        } catch (Exception e) {
            String msg = "Validation for: "+pApp+"."+pDB +" - "+ e.getMessage();
            notify(ESS_ERR_VALIDATION, msg);
            return false;
        }
    }



    /********************
    * Data Export level 0
    **********************/
    private boolean exportLevel0(IEssCube cube, String pApp, String pDB) {
        if (ESS_DISABLE_EXPORTLEVEL0) {return true;}
        
            String pAppDBFile = pApp+"."+pDB;
            String pDBNameFile = getOutputFolder()+"/"+pAppDBFile+".exp";

        try { 
            // Only EssException is caught here, so any other exception escapes to runAll's catch
            // or to the caller of run.
            cube.exportData(pDBNameFile, IEssCube.EEssDataLevel.LEVEL0, true);
            printDebug("Exported Level 0 Data:"+pDBNameFile);
            return true;
        } catch (EssException e) {
            String msg = "Export Level 0 Data failed:"+pDBNameFile+ " - " + e.getMessage();
            notify(ESS_ERR_EXPORTDATA_LEVEL0, msg);
            return false;
        }

    }


    /*****************
    * Archive
    *******************/
    private boolean backup(IEssCube cube, String pApp, String pDB) {
        
        // No property disables this step; in runAll, only the backup flag from the option mask
        // controls it.
        String pAppDBFile = pApp+"."+pDB;
        String pDBNameFile = getOutputFolder()+"/"+pAppDBFile+".arc";


        try { 
            cube.archiveDatabase(pDBNameFile, "", true);
            printDebug("Archived database to target file:"+pDBNameFile);
            return true;
        } catch (EssException e) {
            String msg = "Archive failed:"+pDBNameFile + " - " + e.getMessage();
            notify(ESS_ERR_ARCHIVE, msg);
            return false;
        }

    }

}
