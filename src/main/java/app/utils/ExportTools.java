/*
 * Gathers what a set of actions depends on so it can travel with a page export. The zip helpers
 * walk the action list and pick the action types that point at local files. Each path goes through
 * addFileToZip, which copies the file into the caller's open ZipOutputStream under an "icons" or
 * "misc" folder. addValues and addFlow instead collect custom states and flow ids into lists the
 * caller owns, skipping ones already present. Failures are logged rather than thrown, so one
 * missing or unreadable file does not stop the rest of the export.
 */
package app.utils;

import app.categories.fileio.actions.AppendToFileAction;
import app.categories.fileio.actions.CreateFileAction;
import app.categories.fileio.actions.DeleteFileAction;
import app.categories.fileio.actions.FileContentsToStateAction;
import app.categories.fileio.actions.IfFileAction;
import app.categories.fileio.actions.UrlToFileAction;
import app.categories.fileio.actions.WriteToFileAction;
import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.media.actions.PlayAudioFileAction;
import app.categories.states.actions.LogicIncrementCustomState;
import app.categories.states.actions.LogicRandomizeCustomState;
import app.categories.states.actions.LogicSetCustomStateAction;
import app.categories.utility.actions.CopyImageToClipboardAction;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.api.Api;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.states.customstates.CustomState;
import app.core.states.customstates.CustomStateManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * Provides helper methods to retrieve additional dependent content for pages
 */
public class ExportTools {

    /**
     * Keeps flows free of repeats with a linear contains check, so the caller can call this for
     * every ExecuteFlowTemplateAction it meets.
     */
    public static void addFlow(ExecuteFlowTemplateAction action, ArrayList<Integer> flows) {
        if (!flows.contains(action.getFlowId())) {
            flows.add(action.getFlowId());
        }
    }

    /**
     * Writes one zip entry named destination with the bytes of the file at origin. The stream must
     * be open and not inside another entry, and the caller stays responsible for closing it. A
     * missing origin returns without any log.
     */
    public static void addFileToZip(ZipOutputStream zos, String origin, String destination) {
        try {
            File fileOrigin = new File(origin);
            if (!fileOrigin.exists()) {
                return;
            }
            try (FileInputStream fis = new FileInputStream(fileOrigin)) {
                ZipEntry zipEntry = new ZipEntry(destination);
                // A second entry with an already used name is rejected here, before any bytes are
                // copied.
                zos.putNextEntry(zipEntry);

                // Copies in 1 KB chunks; FileInputStream.read returns -1 only at end of file,
                // which ends the loop.
                byte[] bytes = new byte[1024];
                int length;
                while((length = fis.read(bytes)) >= 0) {
                    zos.write(bytes, 0, length);
                }
                // Closing the entry finishes it so the next call can start a new one on the same
                // stream.
                zos.closeEntry();
            }
            // Pauses 10 ms after each added file; an interrupt during the pause simply ends the
            // call.
            Thread.sleep(10);
        } catch (IOException e) {
            if (e instanceof FileNotFoundException) {
                Logger.get().logError("Page Export", "Adding file to page export failed because the file does not exist or cannot access the file..." + origin);
            } else if (e instanceof ZipException) {
                // A repeated entry name raises ZipException with a message mentioning a duplicate,
                // which is logged as ordinary information because the first copy is already
                // stored. Callers name entries by base file name only, so two different files with
                // the same name also land here, and only the first is kept.
                if (e.getMessage().contains("duplicate")) {
                    Logger.get().log("Page Export", "Duplicate reference of file, will not be added a second time..." + origin);
                } else {
                    Logger.get().logError("Page Export", "Packing error for " + origin + " - " + e.getMessage());
                }
            } else  {
                Logger.get().logError("Page Export", "Adding file to page export failed: " + e.getMessage());
            }
        } catch (InterruptedException e) {
        }

    }

    /**
     * Only ChangeButtonVisualsAction instances whose icon is changed contribute; the icon is read
     * from the application's icons directory and stored under the same file name inside "icons".
     */
    public static void addImagesToZip(ZipOutputStream zout, ArrayList<BaseAction> actions) {
        for (BaseAction action : actions) {
            if (action instanceof ChangeButtonVisualsAction) {
                ChangeButtonVisualsAction changeVisualsAction = (ChangeButtonVisualsAction) action;
                if (changeVisualsAction.isChangeIcon()) {
                    // Entry names are joined with File.separator, so the separator stored in the
                    // archive follows the platform running the export.
                    addFileToZip(zout, Api.getIconsDir() + File.separator + changeVisualsAction.getFilename(), "icons" + File.separator + changeVisualsAction.getFilename());
                }
            }
        }
    }

    /**
     * Stores each clipboard image under "misc" by its base name, dropping the directories of its
     * path; null or empty paths are skipped, and a missing file is left to addFileToZip's silent
     * return.
     */
    public static void addExternalImagesToZip(ZipOutputStream zout, ArrayList<BaseAction> actions) {
        for (BaseAction action : actions) {
            if (action instanceof CopyImageToClipboardAction) {
                CopyImageToClipboardAction copyAction = (CopyImageToClipboardAction) action;
                if (copyAction.getImagePath() != null && !copyAction.getImagePath().isEmpty()) {
                    File target = new File(copyAction.getImagePath());
                    addFileToZip(zout, copyAction.getImagePath(), "misc" + File.separator + target.getName());
                }
            }
        }
    }

    /**
     * Resolves the state id held by each of six action types through CustomStateManager and
     * appends each state once; an id with no state gives null and is skipped. Duplicate detection
     * relies on CustomState's equals. FileContentsToStateAction is matched both here and in
     * addExternalTextFilesToZip, so it contributes its state and also its file.
     */
    public static void addValues(ArrayList<CustomState> values, ArrayList<BaseAction> actions) {
        for (BaseAction action : actions) {
            if (action instanceof LogicIfAction) {
                LogicIfAction ifAction = (LogicIfAction) action;
                CustomState value = CustomStateManager.getInstance().getStateById(ifAction.getStateId());
                if (value != null && !values.contains(value)) {
                    values.add(value);
                }
            } else if (action instanceof LogicSetCustomStateAction) {
                LogicSetCustomStateAction setStateAction = (LogicSetCustomStateAction) action;
                CustomState value = CustomStateManager.getInstance().getStateById(setStateAction.getId());
                if (value != null && !values.contains(value)) {
                    values.add(value);
                }
            } else if (action instanceof LogicIncrementCustomState) {
                LogicIncrementCustomState incrementAction = (LogicIncrementCustomState) action;
                CustomState value = CustomStateManager.getInstance().getStateById(incrementAction.getId());
                if (value != null && !values.contains(value)) {
                    values.add(value);
                }
            } else if (action instanceof LogicRandomizeCustomState) {
                LogicRandomizeCustomState randomizeAction = (LogicRandomizeCustomState) action;
                CustomState value = CustomStateManager.getInstance().getStateById(randomizeAction.getId());
                if (value != null && !values.contains(value)) {
                    values.add(value);
                }
            } else if (action instanceof OnStateAwarenessChangedEvent) {
                OnStateAwarenessChangedEvent awarenessEvent = (OnStateAwarenessChangedEvent) action;
                CustomState value = CustomStateManager.getInstance().getStateById(awarenessEvent.getStateId());
                if (value != null && !values.contains(value)) {
                    values.add(value);
                }
            } else if (action instanceof FileContentsToStateAction) {
                FileContentsToStateAction contentsAction = (FileContentsToStateAction) action;
                CustomState value = CustomStateManager.getInstance().getStateById(contentsAction.getId());
                if (value != null && !values.contains(value)) {
                    values.add(value);
                }
            }
        }
    }

    /**
     * Only PlayAudioFileAction paths that are non-empty and exist on disk are added, stored under
     * "misc" by base name.
     */
    public static void addExternalAudioFilesToZip(ZipOutputStream zout, ArrayList<BaseAction> actions) {
        for (BaseAction action : actions) {
            if (action instanceof PlayAudioFileAction) {
                PlayAudioFileAction audioAction = (PlayAudioFileAction) action;
                if (audioAction.getAudioFile() != null && !audioAction.getAudioFile().isEmpty()) {
                    File file = new File(audioAction.getAudioFile());
                    if (file.exists()) {
                        addFileToZip(zout, audioAction.getAudioFile(), "misc" + File.separator + file.getName());
                    }
                }
            }
        }
    }

    /**
     * Seven file actions follow the same rule: a non-empty path that exists on disk is stored
     * under "misc" by its base name. The branches form an else-if chain, so each action is matched
     * by at most one of them.
     */
    public static void addExternalTextFilesToZip(ZipOutputStream zout, ArrayList<BaseAction> actions) {
        for (BaseAction action : actions) {
            if (action instanceof WriteToFileAction) {
                WriteToFileAction writeAction = (WriteToFileAction) action;
                if (writeAction.getFilePath() != null && !writeAction.getFilePath().isEmpty()) {
                    File file = new File(writeAction.getFilePath());
                    if (file.exists()) {
                        addFileToZip(zout, writeAction.getFilePath(), "misc" + File.separator + file.getName());
                    }
                }
            } else if (action instanceof AppendToFileAction) {
                AppendToFileAction appendAction = (AppendToFileAction) action;
                if (appendAction.getFilePath() != null && !appendAction.getFilePath().isEmpty()) {
                    File file = new File(appendAction.getFilePath());
                    if (file.exists()) {
                        addFileToZip(zout, appendAction.getFilePath(), "misc" + File.separator + file.getName());
                    }
                }
            } else if (action instanceof CreateFileAction) {
                CreateFileAction createAction = (CreateFileAction) action;
                if (createAction.getFilePath() != null && !createAction.getFilePath().isEmpty()) {
                    File file = new File(createAction.getFilePath());
                    if (file.exists()) {
                        addFileToZip(zout, createAction.getFilePath(), "misc" + File.separator + file.getName());
                    }
                }
            } else if (action instanceof DeleteFileAction) {
                DeleteFileAction deleteAction = (DeleteFileAction) action;
                if (deleteAction.getFilePath() != null && !deleteAction.getFilePath().isEmpty()) {
                    File file = new File(deleteAction.getFilePath());
                    if (file.exists()) {
                        addFileToZip(zout, deleteAction.getFilePath(), "misc" + File.separator + file.getName());
                    }
                }
            } else if (action instanceof FileContentsToStateAction) {
                FileContentsToStateAction contentsAction = (FileContentsToStateAction) action;
                if (contentsAction.getFilePath() != null && !contentsAction.getFilePath().isEmpty()) {
                    File file = new File(contentsAction.getFilePath());
                    if (file.exists()) {
                        addFileToZip(zout, contentsAction.getFilePath(), "misc" + File.separator + file.getName());
                    }
                }
            } else if (action instanceof IfFileAction) {
                IfFileAction ifFileAction = (IfFileAction) action;
                if (ifFileAction.getFilePath() != null && !ifFileAction.getFilePath().isEmpty()) {
                    File file = new File(ifFileAction.getFilePath());
                    if (file.exists()) {
                        addFileToZip(zout, ifFileAction.getFilePath(), "misc" + File.separator + file.getName());
                    }
                }
            } else if (action instanceof UrlToFileAction) {
                UrlToFileAction urlAction = (UrlToFileAction) action;
                if (urlAction.getFilePath() != null && !urlAction.getFilePath().isEmpty()) {
                    File file = new File(urlAction.getFilePath());
                    if (file.exists()) {
                        addFileToZip(zout, urlAction.getFilePath(), "misc" + File.separator + file.getName());
                    }
                }
            }
        }
    }

}
