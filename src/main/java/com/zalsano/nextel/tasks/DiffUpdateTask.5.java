package com.zalsano.nextel.tasks;

import android.content.Context;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.localization.NewsLocalization;
import com.zalsano.nextel.models.localization.ParticipantLocalization;
import com.zalsano.nextel.models.localization.ProgramLocalization;
import com.zalsano.nextel.models.localization.SpeakerLocalization;
import com.zalsano.nextel.models.mainmodels.NewsModel;
import com.zalsano.nextel.models.mainmodels.ParticipantModel;
import com.zalsano.nextel.models.mainmodels.PdfModel;
import com.zalsano.nextel.models.mainmodels.ProgramModel;
import com.zalsano.nextel.models.mainmodels.SpeakerModel;
import com.zalsano.nextel.models.mainmodels.SubmoduleModel;
import com.zalsano.nextel.models.relations.NewsTags;
import com.zalsano.nextel.models.relations.ProgramPdfModel;
import com.zalsano.nextel.models.relations.ProgramSession;
import com.zalsano.nextel.models.relations.ProgramsSpeakers;
import com.zalsano.nextel.models.relations.ProgramsTags;
import com.zalsano.nextel.models.relations.ProgramsUsers;
import com.zalsano.nextel.models.relations.SpeakersTags;
import com.zalsano.nextel.utils.DateUtils;
import com.zalsano.nextel.utils.FilesUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies a server diff per section. Each section holds a "deleted" array of ids and an "updated"
 * array of objects whose "fields" carry the record. Deletes run before updates, so an id listed in
 * both ends up present.
 */
public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {
  private SQLiteDataHelper sqLiteHelper;

  /**
   * Result of an update run: whether it succeeded and whether any beacons need tracking.
   */
  public static class UpdateResult {

    private boolean isSuccess = false;

    private boolean hasBeacons;

    public UpdateResult(boolean isSuccess, boolean hasBeacons) {
      this.isSuccess = isSuccess;
      this.hasBeacons = hasBeacons;
    }

    public boolean isSuccess() {
      return isSuccess;
    }

    public void setSuccess(boolean isSuccess) {
      this.isSuccess = isSuccess;
    }

    public boolean hasBeaconsToTrack() {
      return hasBeacons;
    }
  }

  /**
   * Applies the news section. Both "updated" and "deleted" must be present, since getJSONArray
   * throws when either is missing.
   */
  private void fetchNews(JSONObject jsonObject) throws JSONException, ParseException {
    JSONArray updated = jsonObject.getJSONArray("updated");
    JSONArray deleted = jsonObject.getJSONArray("deleted");
    JSONObject newsData;

    RuntimeExceptionDao<NewsTags, Integer> newsTagsDAO = sqLiteHelper.getNewsTagsDAO();
    RuntimeExceptionDao<NewsModel, Integer> newsDAO = sqLiteHelper.getNewsDAO();
    RuntimeExceptionDao<SubmoduleModel, Integer> subModuleDAO = sqLiteHelper.getSubmoduleDAO();

    int i;
    // A deleted id removes the news row, its tag links and its localizations.
    for (i = 0; i < deleted.length(); i++) {
      int id = deleted.getInt(i);
      newsDAO.deleteById(id);
      newsTagsDAO.delete(newsTagsDAO.queryForEq("news", id));
      removeLocalization(NewsLocalization.class, id);
    }

    for (i = 0; i < updated.length(); i++) {
      newsData = updated.getJSONObject(i).getJSONObject("fields");

      /* News Model */
      NewsModel newsModel = new NewsModel();
      // optInt yields 0 when "id" is absent, so such entries all write to the row with id 0.
      newsModel.setId(newsData.optInt("id"));
      // -1 marks a missing logo.
      newsModel.setImage(newsData.optInt("logo-id", -1));
      newsModel.setTwitterLink(newsData.optString("link_for_twitter"));
      // A missing or malformed date throws ParseException, which ends the whole fetch. Items
      // processed before it stay written.
      newsModel.setDate(DateUtils.NEWS_FROM.parse(newsData.optString("date")).getTime());
      // Tag links and localizations are cleared before being rebuilt, so an update replaces them.
      // Anything absent from the payload is gone afterwards.
      newsTagsDAO.delete(newsTagsDAO.queryForEq("news", newsModel.getId()));
      removeLocalization(NewsLocalization.class, newsModel.getId());

      /* Create Submodule Model */
      if (newsData.has("submodule")) {
        JSONObject object = newsData.getJSONObject("submodule");
        SubmoduleModel submodule = new SubmoduleModel();
        submodule.setId(object.getInt("id"));
        submodule.setActionType(object.optInt("actionType", 0));

        newsModel.setSubmodule(submodule.getId());
        // createIfNotExists leaves an existing submodule row untouched, so a changed actionType
        // for a known id is not stored.
        subModuleDAO.createIfNotExists(submodule);
      }

      /* Create News-Tags Model */
      if (newsData.has("tags")) {
        JSONArray tags = newsData.getJSONArray("tags");

        for (int j = 0; j < tags.length(); j++) {
          NewsTags nt = new NewsTags();
          JSONObject tagData = tags.getJSONObject(j);
          nt.setTag(tagData.optInt("id"));
          // A tag without "order" gets Integer.MAX_VALUE as its sequence number.
          nt.setSN(tagData.optInt("order", Integer.MAX_VALUE));
          nt.setNews(newsModel.getId());

          newsTagsDAO.createOrUpdate(nt);
        }
      }

      /* Create News Localization Model */
      if (newsData.has("localization")) {
        HashMap<String, NewsLocalization> localizations = new HashMap<String, NewsLocalization>();
        JSONArray locArray = newsData.getJSONArray("localization");

        for (int j = 0; j < locArray.length(); j++) {
          JSONObject fieldData = locArray.getJSONObject(j);

          String locale = fieldData.optString("locale");

          // Locales the app does not offer are dropped.
          if (!Global.availableLanguages.contains(locale)) {
            continue;
          }

          // Entries for one locale are merged into a single localization object, one field per
          // entry. A repeated field for the same locale keeps the last value, and unknown field
          // names are ignored.
          NewsLocalization localization = localizations.get(locale);

          if (localization == null) {
            localization = new NewsLocalization();
            localization.setOwnerId(newsModel.getId());
            localization.setLanguage(locale);

            localizations.put(locale, localization);
          }

          String value = fieldData.optString("value");
          String field = fieldData.optString("field");

          if (field.equals("title")) {
            localization.setTitle(value);
          } else if (field.equals("brief-description")) {
            localization.setBriefDescr(value);
          } else if (field.equals("full-description")) {
            localization.setFullDescr(value);
          }
        }
        saveLocaLization(NewsLocalization.class, localizations.values(), newsModel.getId());
      }

      // The news row is written last, after its submodule, tags and localizations.
      newsDAO.createOrUpdate(newsModel);
    }
  }

  /**
   * Static, so it can run with any helper and context outside this task. With isMeetings set,
   * every program is stored as private and, when it already exists, as a favorite.
   */
  public static void fetchPrograms(JSONObject jsonObject, Context context, SQLiteDataHelper helper, boolean isMeetings) throws JSONException, ParseException {
    JSONArray updated = jsonObject.getJSONArray("updated");
    JSONArray deleted = jsonObject.getJSONArray("deleted");
    JSONObject programData;

    RuntimeExceptionDao<ProgramModel, Integer> programsDAO = helper.getProgramsDAO();
    RuntimeExceptionDao<ProgramsTags, Integer> programTagsDAO = helper.getProgramTagsDAO();
    RuntimeExceptionDao<ProgramsSpeakers, Integer> programSpeakersDAO = helper.getProgramsSpeakersDAO();
    RuntimeExceptionDao<ProgramsUsers, Integer> programUsersDAO = helper.getProgramsUsersDAO();
    RuntimeExceptionDao<ProgramSession, Integer> programSessionsDAO = helper.getProgramSessionsDAO();
    RuntimeExceptionDao<ProgramPdfModel, Integer> programPdfDAO = helper.getProgramPdfDao();

    // Collects the program-PDF links removed in this call, so their local files can be deleted
    // after the new links are written.
    List<ProgramPdfModel> pdfToDelete = new ArrayList<>();

    int i;
    for (i = 0; i < deleted.length(); i++) {
      int id = deleted.getInt(i);
      programsDAO.deleteById(id);
      programTagsDAO.delete(programTagsDAO.queryForEq("program", id));
      programSpeakersDAO.delete(programSpeakersDAO.queryForEq("program", id));
      programUsersDAO.delete(programUsersDAO.queryForEq("program", id));
      // The PDF links of a deleted program are queued so that their files are removed in the
      // update loop.
      List<ProgramPdfModel> deletePdfModels = programPdfDAO.queryForEq("program", id);
      pdfToDelete.addAll(deletePdfModels);
      programPdfDAO.delete(deletePdfModels);
      staticRemoveLocalization(helper, com.zalsano.nextel.models.localization.ProgramLocalization.class, id);
    }

    for (i = 0; i < updated.length(); i++) {
      programData = updated.getJSONObject(i).getJSONObject("fields");

      /* Program Model */
      ProgramModel programModel = new ProgramModel();
      programModel.setId(programData.optInt("id"));
      programModel.setOrganization(programData.optString("organization"));
      programModel.setLocation(programData.optInt("location-id"));
      programModel.setImage(programData.optInt("logo-id", -1));
      programModel.setParticipants(programData.optString("participants"));
      programModel.setSessionsEnabled(programData.optBoolean("sessionsEnabled"));
      programModel.setGeneral(programData.optBoolean("general"));
      // Meetings are private regardless of the "isPrivate" flag.
      programModel.setPrivate(isMeetings || programData.optBoolean("isPrivate"));
      programModel.setRatingEnabled(programData.optBoolean("ratingEnabled"));

      programModel.setTheme(programData.optInt("topic-id", -1));
      programModel.setStartTime(DateUtils.PROGRAMS.parse(programData.optString("start-time")));
      programModel.setEndTime(DateUtils.PROGRAMS.parse(programData.optString("end-time")));
      programModel.setIsInEvent(programData.optBoolean("hasAccount"));
      programModel.setEventId(programData.optInt("accountId", 0));
      programModel.setVirtualUser(programData.optInt("virtualUserId", 0));

      // Every relation of the program is cleared first, so the payload fully defines tags,
      // speakers, users, sessions and localizations.
      programTagsDAO.delete(programTagsDAO.queryForEq("program", programModel.getId()));
      programSpeakersDAO.delete(programSpeakersDAO.queryForEq("program", programModel.getId()));
      programUsersDAO.delete(programUsersDAO.queryForEq("program", programModel.getId()));
      programSessionsDAO.delete(programSessionsDAO.queryForEq("program", programModel.getId()));
      staticRemoveLocalization(helper, ProgramLocalization.class, programModel.getId());

      /**
       * Remove old satellites links (PDFs)
       */
      List<ProgramPdfModel> deletePdfModels = programPdfDAO.queryForEq("program", programModel.getId());
      pdfToDelete.addAll(deletePdfModels);
      programPdfDAO.delete(deletePdfModels);

      if (programData.has("pdfs")) {
        JSONArray pdfArray = programData.getJSONArray("pdfs");

        for (int j = 0; j < pdfArray.length(); j++) {
          JSONObject pdfObject = pdfArray.getJSONObject(j);

          PdfModel pdfModel = new PdfModel();
          // These use getInt/getString, unlike the opt* calls elsewhere. A PDF entry without id,
          // title or link throws JSONException and ends the whole fetch.
          pdfModel.setId(pdfObject.getInt("id"));
          pdfModel.setTitle(pdfObject.getString("title"));
          pdfModel.setLink(pdfObject.getString("link"));

          ProgramPdfModel program_pdf = new ProgramPdfModel();
          program_pdf.setPdf(pdfModel.getId());
          program_pdf.setProgram(programModel.getId());

          // PdfModel rows are never deleted here. Only the program link and the local file go
          // away.
          helper.getPdfModelDao().createOrUpdate(pdfModel);
          programPdfDAO.createOrUpdate(program_pdf);

          //no need to delete this file
          pdfToDelete.remove(program_pdf);
        }
      }

      /**
       * Delete unused PDF's
       */
      for (ProgramPdfModel pdfModel : pdfToDelete) {
        File file = FilesUtils.getPdfFile(context, pdfModel.getPdf().getId());
        // Because the list is walked again on each later program, a file removed earlier comes up
        // again. The exists check makes the repeat a no-op.
        if (file.exists()) {
          file.delete();
        }
      }

      /* Create Program-Tags Model */
      if (programData.has("tags")) {

        JSONArray tempArray = programData.optJSONArray("tags");

        for (int j = 0; j < tempArray.length(); j++) {
          JSONObject tagData = tempArray.getJSONObject(j);
          ProgramsTags pt = new ProgramsTags();
          pt.setTag(tagData.optInt("id"));
          // As with news tags, a missing order sorts as Integer.MAX_VALUE.
          pt.setSN(tagData.optInt("order", Integer.MAX_VALUE));
          pt.setProgram(programModel.getId());

          programTagsDAO.createOrUpdate(pt);
        }
      }

      /* Create Program-Speakers Model */
      if (programData.has("speakers")) {
        JSONArray tempArray = programData.optJSONArray("speakers");

        for (int j = 0; j < tempArray.length(); j++) {
          ProgramsSpeakers ps = new ProgramsSpeakers();
          JSONObject speakerData = tempArray.getJSONObject(j);
          ps.setProgram(programModel.getId());
          ps.setPerson(speakerData.optInt("id"));
          // Unlike tags, a missing order here becomes 0.
          ps.setSequenceNumber(speakerData.optInt("order"));

          programSpeakersDAO.createOrUpdate(ps);
        }
      }

      if (programData.has("users")) {
        JSONArray tempArray = programData.optJSONArray("users");

        for (int j = 0; j < tempArray.length(); j++) {
          ProgramsUsers pu = new ProgramsUsers();
          JSONObject userData = tempArray.getJSONObject(j);
          pu.setProgram(programModel.getId());
          pu.setUser(userData.optInt("id"));
          pu.setSequenceNumber(userData.optInt("order"));

          programUsersDAO.createOrUpdate(pu);
        }
      }

      /* Create Program-Sessions Model */
      if (programData.has("sessions")) {
        JSONArray tempArray = programData.optJSONArray("sessions");

        for (int j = 0; j < tempArray.length(); j++) {
          ProgramSession ps = new ProgramSession();
          ps.setProgram(programModel.getId());
          // "sessions" holds plain session ids, not objects.
          ps.setSession(tempArray.getInt(j));

          programSessionsDAO.createOrUpdate(ps);
        }
      }

      /* Create Program Localization Model */
      if (programData.has("localization")) {
        HashMap<String, com.zalsano.nextel.models.localization.ProgramLocalization> localizations = new HashMap<String, com.zalsano.nextel.models.localization.ProgramLocalization>();
        JSONArray locArray = programData.getJSONArray("localization");

        for (int j = 0; j < locArray.length(); j++) {
          JSONObject fieldData = locArray.getJSONObject(j);

          String locale = fieldData.optString("locale");

          if (!Global.availableLanguages.contains(locale)) {
            continue;
          }

          com.zalsano.nextel.models.localization.ProgramLocalization localization = localizations.get(locale);

          if (localization == null) {
            localization = new com.zalsano.nextel.models.localization.ProgramLocalization();
            localization.setOwnerId(programModel.getId());
            localization.setLanguage(locale);

            localizations.put(locale, localization);
          }

          String value = fieldData.optString("value");
          String field = fieldData.optString("field");

          if (field.equals("title")) {
            localization.setTitle(value);
          } else if (field.equals("brief-description")) {
            localization.setBriefDescr(value);
          } else if (field.equals("full-description")) {
            localization.setFullDescr(value);
          }
        }
        staticSaveLocaLization(helper, com.zalsano.nextel.models.localization.ProgramLocalization.class, localizations.values(), programModel.getId());
      }

      // Read the stored row before createOrUpdate overwrites it. Favorite and rating are set on
      // the device, so they have to be copied from the old row into the incoming model.
      ProgramModel oldOne = programsDAO.queryForId(programModel.getId());

      if (oldOne != null) {
        // Meetings and general programs always come out as favorites, but only when a stored row
        // exists. A program arriving for the first time keeps the model's default.
        programModel.setFavorite(isMeetings || programModel.isGeneral() || oldOne.isFavorite());
        //an existing rating is kept when an update comes
        if (oldOne.getRating() > 0) {
          programModel.setRating(oldOne.getRating());
        }
      }

      programsDAO.createOrUpdate(programModel);
    }
  }

  /**
   * Applies the speakers section. It follows the same delete-then-rebuild pattern as news.
   */
  private void fetchSpeakers(JSONObject jsonObject) throws JSONException {
    JSONArray updated = jsonObject.getJSONArray("updated");
    JSONArray deleted = jsonObject.getJSONArray("deleted");
    JSONObject speakerData;

    RuntimeExceptionDao<SpeakerModel, Integer> speakersDAO = sqLiteHelper.getSpeakersDAO();
    RuntimeExceptionDao<SpeakersTags, Integer> speakersTagsDAO = sqLiteHelper.getSpeakersTagsDAO();

    int i;
    // A deleted id removes the speaker row, its tag links and its localizations.
    for (i = 0; i < deleted.length(); i++) {
      int id = deleted.getInt(i);
      speakersDAO.deleteById(id);
      speakersTagsDAO.delete(speakersTagsDAO.queryForEq("speaker", id));
      removeLocalization(SpeakerLocalization.class, id);
    }

    for (i = 0; i < updated.length(); i++) {
      speakerData = updated.getJSONObject(i).getJSONObject("fields");

      /* Speaker Model */
      SpeakerModel speakerModel = new SpeakerModel();
      speakerModel.setPosition(speakerData.optString("position"));
      speakerModel.setId(speakerData.optInt("id"));
      speakerModel.setInsertion(speakerData.optString("insertion", ""));
      speakerModel.setPhoneNumber(speakerData.optString("phone"));
      speakerModel.setAddress(speakerData.optString("address"));
      speakerModel.setEmail(speakerData.optString("email"));
      speakerModel.setCompanyName(speakerData.optString("company"));
      speakerModel.setWebsite(speakerData.optString("web-site"));
      speakerModel.setTwitterUrl(speakerData.optString("twitterUrl"));
      speakerModel.setLinkedinUrl(speakerData.optString("linkedinUrl"));
      speakerModel.setImage(speakerData.optInt("logo-id", -1));
      speakerModel.setNameTitle(speakerData.optString("title"));
      speakerModel.setIsInEvent(speakerData.optBoolean("hasAccount"));
      speakerModel.setEventId(speakerData.optInt("accountId", 0));

      // Localizations and tag links are cleared before being rebuilt from the payload.
      removeLocalization(SpeakerLocalization.class, speakerModel.getId());
      speakersTagsDAO.delete(speakersTagsDAO.queryForEq("speaker", speakerModel.getId()));

      /* Create Speaker-Tags Model */
      if (speakerData.has("tags")) {
        JSONArray tags = speakerData.getJSONArray("tags");
        for (int j = 0; j < tags.length(); j++) {
          JSONObject tagData = tags.getJSONObject(j);
          SpeakersTags st = new SpeakersTags();

          st.setTagId(tagData.optInt("id"));
          st.setSpeaker(speakerModel.getId());
          st.setSN(tagData.optInt("order", Integer.MAX_VALUE));
          speakersTagsDAO.createOrUpdate(st);
        }
      }

      /* Create Speaker localization Model */
      if (speakerData.has("localization")) {
        HashMap<String, SpeakerLocalization> localizations = new HashMap<String, SpeakerLocalization>();
        JSONArray locArray = speakerData.getJSONArray("localization");

        for (int j = 0; j < locArray.length(); j++) {
          JSONObject fieldData = locArray.getJSONObject(j);

          String locale = fieldData.optString("locale");

          if (!Global.availableLanguages.contains(locale)) {
            continue;
          }

          SpeakerLocalization localization = localizations.get(locale);

          if (localization == null) {
            localization = new SpeakerLocalization();
            localization.setOwnerId(speakerModel.getId());
            localization.setLanguage(locale);

            localizations.put(locale, localization);
          }

          String value = fieldData.optString("value");
          String field = fieldData.optString("field");

          // Speaker localizations carry first and last names in addition to the descriptions.
          if (field.equals("firstname")) {
            localization.setFirstName(value);
          } else if (field.equals("lastname")) {
            localization.setLastName(value);
          } else if (field.equals("brief-description")) {
            localization.setBriefDescr(value);
          } else if (field.equals("full-description")) {
            localization.setFullDescr(value);
          }
        }
        saveLocaLization(SpeakerLocalization.class, localizations.values(), speakerModel.getId());
      }

      // Favorite is a local flag. It survives an update, and a speaker seen for the first time is
      // not a favorite.
      SpeakerModel oldOne = speakersDAO.queryForId(speakerModel.getId());
      speakerModel.setFavorite(oldOne != null && oldOne.isFavorite());

      speakersDAO.createOrUpdate(speakerModel);
    }
  }

  /**
   * Applies the participants section. Participants have no relation tables, only the row and its
   * localizations.
   */
  private void fetchParticipants(JSONObject jsonObject) throws JSONException {
    JSONArray updated = jsonObject.getJSONArray("updated");
    JSONArray deleted = jsonObject.getJSONArray("deleted");
    JSONObject participantsData;

    RuntimeExceptionDao<ParticipantModel, Integer> participantsDAO = sqLiteHelper.getParticipantsDAO();

    int i;
    for (i = 0; i < deleted.length(); i++) {
      int id = deleted.getInt(i);
      participantsDAO.deleteById(id);
      removeLocalization(ParticipantLocalization.class, id);
    }

    for (i = 0; i < updated.length(); i++) {
      participantsData = updated.getJSONObject(i).getJSONObject("fields");

      /* Participants Model */
      ParticipantModel participantsModel = new ParticipantModel();
      participantsModel.setNameTitle(participantsData.optString("title"));
      participantsModel.setPosition(participantsData.optString("position"));
      participantsModel.setId(participantsData.optInt("id"));
      participantsModel.setInsertion(participantsData.optString("insertion", ""));
      participantsModel.setPhoneNumber(participantsData.optString("phone"));
      participantsModel.setAddress(participantsData.optString("address"));
      participantsModel.setEmail(participantsData.optString("email"));
      participantsModel.setCompanyName(participantsData.optString("company"));
      participantsModel.setWebsite(participantsData.optString("web-site"));
      participantsModel.setImage(participantsData.optInt("logo-id", -1));
      participantsModel.setTwitterUrl(participantsData.optString("twitterUrl"));
      participantsModel.setLinkedinUrl(participantsData.optString("linkedinUrl"));
      participantsModel.setFacebook(participantsData.optString("facebookUrl"));
      participantsModel.setIsInEvent(participantsData.optBoolean("hasAccount"));
      participantsModel.setEventId(participantsData.optInt("accountId", 0));

      // Localizations are cleared first, so locales missing from the payload disappear.
      removeLocalization(ParticipantLocalization.class, participantsModel.getId());

      if (participantsData.has("localization")) {
        HashMap<String, com.zalsano.nextel.models.localization.ParticipantLocalization> localizations
            = new HashMap<String, com.zalsano.nextel.models.localization.ParticipantLocalization>();
        JSONArray locArray = participantsData.getJSONArray("localization");

        for (int j = 0; j < locArray.length(); j++) {
          JSONObject fieldData = locArray.getJSONObject(j);

          String locale = fieldData.optString("locale");

          if (!Global.availableLanguages.contains(locale)) {
            continue;
          }

          com.zalsano.nextel.models.localization.ParticipantLocalization localization = localizations.get(locale);

          if (localization == null) {
            localization = new com.zalsano.nextel.models.localization.ParticipantLocalization();
            localization.setOwnerId(participantsModel.getId());
            localization.setLanguage(locale);

            localizations.put(locale, localization);
          }

          String value = fieldData.optString("value");
          String field = fieldData.optString("field");

          if (field.equals("firstname")) {
            localization.setFirstName(value);
          } else if (field.equals("lastname")) {
            localization.setLastName(value);
          } else if (field.equals("brief-description")) {
            localization.setBriefDescr(value);
          } else if (field.equals("full-description")) {
            localization.setFullDescr(value);
          }
        }

        saveLocaLization(ParticipantLocalization.class, localizations.values(), participantsModel.getId());
      }

      // Favorite is kept from the stored row, and a new participant starts without it.
      ParticipantModel oldOne = participantsDAO.queryForId(participantsModel.getId());
      participantsModel.setFavorite(oldOne != null && oldOne.isFavorite());
      participantsDAO.createOrUpdate(participantsModel);
    }
  }
}
