/*
 * Deletes everything stored locally for one event as an Android AsyncTask. doInBackground works
 * through four cursors in a fixed order: programs, speakers, participants, then content pages.
 * Each row is deleted by id together with its localizations, and each program also loses its PDF,
 * speaker and user link rows. Image ids from the first three cursors build up in imagesIds, and
 * only after all rows are gone does deleteUnusedImages decide which of those images may be
 * removed. The database helper is obtained from OpenHelperManager at the start and released in the
 * outer finally block.
 */
package com.zalsano.nextel.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.BaseLocalization;
import com.zalsano.nextel.models.localization.ContentPageLocalization;
import com.zalsano.nextel.models.localization.ParticipantLocalization;
import com.zalsano.nextel.models.localization.ProgramLocalization;
import com.zalsano.nextel.models.localization.SpeakerLocalization;
import com.zalsano.nextel.models.mainmodels.ContentPageModel;
import com.zalsano.nextel.models.mainmodels.ParticipantModel;
import com.zalsano.nextel.models.mainmodels.ProgramModel;
import com.zalsano.nextel.models.mainmodels.SpeakerModel;
import com.zalsano.nextel.models.relations.ProgramPdfModel;
import com.zalsano.nextel.models.relations.ProgramsSpeakers;
import com.zalsano.nextel.models.relations.ProgramsUsers;
import com.zalsano.nextel.utils.FilesUtils;
import com.zalsano.nextel.utils.ImageUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeleteEventTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private int eventId;
    /**
     * Table names passed one at a time to shouldWeRemoveImage; an image is kept as soon as any one
     * of them reports it still in use.
     */
    private final String[] CLASSES_TO_REVIEW = {"ContentPages", "categories", "Contentlist", "PublicEvents",
            "facilities", "facilities", "News", "Participants", "Programs",
            "Speakers", "Sponsors", "TouristInfo", "MapIcons", "Exhibitors",
            "Auctions", "Novelties", "Ranges", "Devices", "UserGroups",
            "MMUsers", "PollAnswers", "labels"};

    /**
     * Tables checked separately through shouldWeRemoveMMImage, after the CLASSES_TO_REVIEW tables
     * have all passed.
     */
    private final String[] MM_CLASSES_TO_REVIEW = {"MMChatModel", "messages_mb"};

    /**
     * Image ids collected during the delete loops and read only by deleteUnusedImages. Duplicates
     * are kept, so an image shared by two deleted rows is checked twice.
     */
    private List<Integer> imagesIds = new ArrayList<>();

    public DeleteEventTask(Context ctx, int eventId) {
        this.context = ctx;
        this.eventId = eventId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context,
                SQLiteDataHelper.class);
        try {
            RuntimeExceptionDao<ProgramModel, Integer> programsDAO = dbHelper.getProgramsDAO();
            RuntimeExceptionDao<SpeakerModel, Integer> speakerDAO = dbHelper.getSpeakersDAO();
            RuntimeExceptionDao<ParticipantModel, Integer> participantsDAO = dbHelper.getParticipantsDAO();
            RuntimeExceptionDao<ContentPageModel, Integer> contentPageDAO = dbHelper.getContentPagesDAO();
            RuntimeExceptionDao<ProgramPdfModel, Integer> programPdfDAO = dbHelper.getProgramPdfDao();
            // Collects the PDF link rows of every deleted program, so their files on disk can be
            // removed after the cursor loop, when the rows themselves are already gone.
            List<ProgramPdfModel> pdfToDelete = new ArrayList<>();
            RuntimeExceptionDao<ProgramsSpeakers, Integer> programSpeakersDAO = dbHelper.getProgramsSpeakersDAO();
            RuntimeExceptionDao<ProgramsUsers, Integer> programUsersDAO = dbHelper.getProgramsUsersDAO();

            // delete schedules
            Cursor cursor = dbHelper.getPreparedQueries().allProgramForDeleteEvent(eventId, "_id", "image");
            try {
                // If moveToFirst returns false the event has no programs, and the PDF file pass
                // below is skipped as well.
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor
                                .getColumnIndex("_id"));
                        // An image id recorded here is judged only after all four tables are
                        // processed, so references from other rows deleted in this run no longer
                        // count.
                        imagesIds.add(cursor.getInt(cursor
                                .getColumnIndex("image")));
                        programsDAO.deleteById(id);
                        // The link rows are queried before they are deleted, so the in-memory list
                        // still holds them for the file pass.
                        List<ProgramPdfModel> delPdfModels = programPdfDAO.queryForEq("program", id);
                        pdfToDelete.addAll(delPdfModels);
                        programPdfDAO.delete(delPdfModels);
                        programSpeakersDAO.delete(programSpeakersDAO.queryForEq("program", id));
                        programUsersDAO.delete(programUsersDAO.queryForEq("program", id));

                        // delete localisation
                        removeLocalization(ProgramLocalization.class, id, dbHelper);
                    } while (cursor.moveToNext());

                    // Runs once, after every program row is processed. Each file path comes from
                    // the PDF id held by link objects whose rows are already deleted.
                    for (ProgramPdfModel pdfModel: pdfToDelete) {
                        File file = FilesUtils.getPdfFile(context, pdfModel.getPdf().getId());
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            } finally {
                // The cursor is closed even when a DAO call throws. RuntimeExceptionDao throws
                // unchecked exceptions, which leave doInBackground after both finally blocks run.
                cursor.close();
            }

            // delete speakers
            cursor = dbHelper.getPreparedQueries().allSpeakersForDeleteEvent(eventId, "_id", "image");
            try {
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor
                                .getColumnIndex("_id"));
                        imagesIds.add(cursor.getInt(cursor
                                .getColumnIndex("image")));
                        speakerDAO.deleteById(id);

                        // delete localisation
                        removeLocalization(SpeakerLocalization.class, id, dbHelper);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }

            // delete participants
            cursor = dbHelper.getPreparedQueries().allParticipantsForDeleteEvent(eventId, "_id", "image");
            try {
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor
                                .getColumnIndex("_id"));
                        imagesIds.add(cursor.getInt(cursor
                                .getColumnIndex("image")));
                        participantsDAO.deleteById(id);

                        // delete localisation
                        removeLocalization(ParticipantLocalization.class, id, dbHelper);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }

            // delete content pages
            cursor = dbHelper.getPreparedQueries().allContentPageForDeleteEvent(eventId, "_id", "image");
            try {
                // Unlike the three loops above, this loop records no image ids, so content-page
                // images are not considered by deleteUnusedImages.
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor
                                .getColumnIndex("_id"));
                        contentPageDAO.deleteById(id);

                        // delete localisation
                        removeLocalization(ContentPageLocalization.class, id, dbHelper);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }

            // delete images
            deleteUnusedImages(dbHelper);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return null;
    }

    /**
     * An image is deleted only when all four album and video checks pass, and it is unreferenced
     * both in every CLASSES_TO_REVIEW table and in every MM table. Ids are checked in collection
     * order, duplicates included.
     */
    private void deleteUnusedImages(SQLiteDataHelper helper) {
        // The && chain stops at the first false, so later checks run only for images that passed
        // the earlier ones. For example, if shouldWeRemoveAlbumImage(7) is false, none of the
        // table scans run for id 7.
        for (int i = 0; i < imagesIds.size(); i++) {
            int id = imagesIds.get(i);
            if (helper.getPreparedQueries().shouldWeRemoveAlbumImage(id)
                    && helper.getPreparedQueries().shouldWeRemoveAlbumImageImage(
                    id)
                    && helper.getPreparedQueries().shouldWeRemoveVideoAlbumImage(
                    id)
                    && helper.getPreparedQueries().shouldWeRemoveVideoItemImage(
                    id)
                    && shouldWeRemoveImage(id, helper) && shouldWeRemoveMMImage(id, helper)) {
                ImageUtils.deleteImage(id);
            }
        }
    }

    public Context getContext() {
        return context;
    }

    private boolean shouldWeRemoveImage(int id, SQLiteDataHelper helper) {
        // Returns false at the first table that still uses the image and leaves the rest
        // unqueried. It returns true only when every listed table is clear.
        for (String table : CLASSES_TO_REVIEW) {
            if (!helper.getPreparedQueries().shouldWeRemoveImage(table, id)) {
                return false;
            }
        }
        return true;
    }

    private boolean shouldWeRemoveMMImage(int id, SQLiteDataHelper helper) {
        for (String table : MM_CLASSES_TO_REVIEW) {
            if (!helper.getPreparedQueries().shouldWeRemoveMMImage(table, id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the localizations of the given class that belong to the given owner id.
     */
    private <T extends BaseLocalization> void removeLocalization(Class<T> ownerClass, int owner, SQLiteDataHelper dbHelper) {
        // queryForEq loads the matching rows into memory, and delete removes exactly that
        // collection. An owner with no localizations gives an empty list.
        RuntimeExceptionDao<T, Integer> dao = dbHelper.getRuntimeExceptionDao(ownerClass);
        dao.delete(dao.queryForEq("owner", owner));
    }
}
