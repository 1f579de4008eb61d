-- The bundled database (assets/nextel2016.db), built from this file by the build with sqlite3.
-- Schema: the tables SQLiteDataHelper.onCreate makes (ORMLite).
-- Then the first configuration (Config row 0) and the look-and-feel of the home screen, which
-- the app shows until its first look-and-feel sync replaces them.
PRAGMA user_version = 1;
CREATE TABLE `Config` (`eventDateStart` VARCHAR , `eventDateEnd` VARCHAR , `eventLocationLatitude` FLOAT , `eventLocationLongitude` FLOAT , `eventAreaRadius` INTEGER , `eventLocationNotificationRepeatInterval` BIGINT , `eventLocationNotificationTitle` VARCHAR , `eventLocationNotificationText` VARCHAR , `indoorsApiKey` VARCHAR , `imagesDefaultNewsId` INTEGER , `callNumber` VARCHAR , `webContainer1` VARCHAR , `webContainer2` VARCHAR , `webContainer3` VARCHAR , `floorFacilityOrder` INTEGER , `floorHorecasOrder` INTEGER , `floorScheduleOrder` INTEGER , `floorExhibitorsOrder` INTEGER , `floorNoveltiesOrder` INTEGER , `floorSponsorsOrder` INTEGER , `floorUsersOrder` INTEGER , `imagesDefaultContentPageId` INTEGER , `imagesDefaultContentListId` INTEGER , `speakersSortOrder` INTEGER , `connectSortOrder` INTEGER , `imagesDefaultAuctionsId` INTEGER , `imagesDefaultSchedulesId` INTEGER , `imagesDefaultFacilitiesId` INTEGER , `imagesDefaultHorecaId` INTEGER , `imagesDefaultNoveltiesId` INTEGER , `imagesDefaultSponsorsId` INTEGER , `imagesDefaultSpeakersId` INTEGER , `imagesDefaultParticipantsId` INTEGER , `imagesDefaultExhibitorsId` INTEGER , `imagesDefaultDevicesId` INTEGER , `notificationsRegisterLink` VARCHAR , `imagesDefaultTouristicInfoId` INTEGER , `sendEmail` VARCHAR , `participantsCode` VARCHAR , `appPassword` VARCHAR , `loginMessageNL` VARCHAR , `loginErrorNL` VARCHAR , `loginErrorEN` VARCHAR , `loginMessageFR` VARCHAR , `loginErrorFR` VARCHAR , `loginMessageEN` VARCHAR , `participantsContact` VARCHAR , `defaultLanguage` VARCHAR , `exhibSortOrder` INTEGER , `sponsorSortOrder` INTEGER , `newSortOrder` INTEGER , `twitterSharingCallback` VARCHAR , `facebookSharingCallback` VARCHAR , `linkedinSharingCallback` VARCHAR , `twitterUpdateInterval` INTEGER , `programSortOrder` INTEGER , `defaultFloorId` INTEGER , `diffUpdateUrl` VARCHAR , `sendScheduleRatingUrl` VARCHAR , `scheduleRatingEnabled` SMALLINT , `scoreEnabled` SMALLINT , `networkingInvitationsEnabled` SMALLINT , `networkingInvitationsUrl` VARCHAR , `networkingInvitationsReview` VARCHAR , `networkingMeetingsUrl` VARCHAR , `rateScheduleHoursLimit` INTEGER , `diffUpdateInfoUrl` VARCHAR , `lastVerUrl` VARCHAR , `syncPeriod` INTEGER , `mbUserRegisterUrl` VARCHAR , `mbUserEditUrl` VARCHAR , `mbUserLinkedinUrl` VARCHAR , `mbUserTwitterUrl` VARCHAR , `mbUserFacebookUrl` VARCHAR , `mbUserGoogleUrl` VARCHAR , `mbUserFriendsUrl` VARCHAR , `mbUserFavoritesUrl` VARCHAR , `mbUserPassword` VARCHAR , `mbUserUpdatePassword` VARCHAR , `mbUserCreate` VARCHAR , `mbUserUpdateImage` VARCHAR , `mbUserRecoverPassword` VARCHAR , `mbMessagesListUrl` VARCHAR , `mbPrivateMessagesListUrl` VARCHAR , `mbMessagePostUrl` VARCHAR , `twitterUrl` VARCHAR , `twitterOfficialUrl` VARCHAR , `curVersion` INTEGER , `currentVersionParticipants` INTEGER , `currentVersionNetworkingUsers` INTEGER , `currentVersionNotifications` INTEGER , `connectUnreadMessages` INTEGER , `connectLastMessageId` INTEGER , `connectUnreadPrivateMessages` INTEGER , `connectLastPrivateMessageId` INTEGER , `eventCode` INTEGER , `twitterKey` VARCHAR , `twitterSecret` VARCHAR , `facebookKey` VARCHAR , `facebookSecret` VARCHAR , `linkedinKey` VARCHAR , `linkedinSecret` VARCHAR , `hashTag` VARCHAR , `shareUrl` VARCHAR , `staticUrl` VARCHAR , `lookAndFeelURL` VARCHAR , `mbUserRegisterSocialURL` VARCHAR , `mapLatitude` FLOAT , `mapLongitude` FLOAT , `mapLatitudeDelta` FLOAT , `mapLongitudeDelta` FLOAT , `googleClientId` VARCHAR , `externalLoginUrl` VARCHAR , `externalLoginMessageEN` VARCHAR , `externalLoginMessageNL` VARCHAR , `externalLoginMessageFR` VARCHAR , `externalLoginErrorEN` VARCHAR , `externalLoginErrorNL` VARCHAR , `externalLoginErrorFR` VARCHAR , `externalFavoritesEnabled` SMALLINT , `privateEventId` INTEGER , `publicEventsUrl` VARCHAR , `apiImageProviderEx` VARCHAR , `userGroupSelectorPageId` INTEGER , `pollVoteUrl` VARCHAR , `pollIsVotedUrl` VARCHAR , `eventsTimeZone` VARCHAR , `userFavoriteSchedulesUrl` VARCHAR , `apiSwipeUserList` VARCHAR , `apiSwipeUserRate` VARCHAR , `apiSwipeMatchedUsers` VARCHAR , `routeDestLatitude` FLOAT , `routeDestLongitude` FLOAT , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `Floors` (`building` INTEGER , `order_column` INTEGER , `code` VARCHAR , `map` VARCHAR , `overview` SMALLINT , `map_scale` FLOAT , `indoors_floor_level` INTEGER , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `Tags` (`order_column` INTEGER , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `Locations` (`floor` INTEGER , `code` VARCHAR , `sequence` INTEGER , `fictive` SMALLINT , `usedForMeetings` SMALLINT , `indoors_x` INTEGER , `indoors_y` INTEGER , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `News` (`date_column` BIGINT , `twitter` VARCHAR , `submoduleId` INTEGER , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `NewsTags` (`news` INTEGER , `tag` INTEGER , `order` INTEGER , `generatedId` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `Exhibitors` (`phone` VARCHAR , `email` VARCHAR , `cellPhone` VARCHAR , `website` VARCHAR , `website1` VARCHAR , `website2` VARCHAR , `facebook` VARCHAR , `twitter` VARCHAR , `linkedin` VARCHAR , `contactPerson` VARCHAR , `address` VARCHAR , `order` INTEGER , `fax` VARCHAR , `brochure` VARCHAR , `favorite` SMALLINT , `youtube` VARCHAR , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `ExhibitorLocations` (`exhibitor` INTEGER , `location` INTEGER , `generatedId` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `ExhibitorTags` (`exhibitor` INTEGER , `tag` INTEGER , `order` INTEGER , `generatedId` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `SpeakersTags` (`speaker` INTEGER , `tag` INTEGER , `order` INTEGER , `generatedId` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `MMmodelTags` (`MMmodelModel` INTEGER , `tag` INTEGER , `order` INTEGER , `generatedId` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `Sponsors` (`postAddress` VARCHAR , `onHome` SMALLINT , `phone` VARCHAR , `email` VARCHAR , `order` INTEGER , `website` VARCHAR , `website2` VARCHAR , `website3` VARCHAR , `billingAddress` VARCHAR , `inList` SMALLINT , `linkedToDetails` SMALLINT , `cellPhone` VARCHAR , `facebook` VARCHAR , `twitter` VARCHAR , `linkedInUrl` VARCHAR , `youtube` VARCHAR , `brochureLink` VARCHAR , `contactPerson` VARCHAR , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `SponsorLocations` (`sponsor` INTEGER , `location` INTEGER , `generatedId` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `SponsorTags` (`sponsor` INTEGER , `tag` INTEGER , `order` INTEGER , `generatedId` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `Programs` (`locationId` INTEGER , `virtualUserId` INTEGER , `startTime` VARCHAR , `endTime` VARCHAR , `sessionsEnabled` SMALLINT , `general` SMALLINT , `private` SMALLINT , `rating` INTEGER , `ratingEnabled` SMALLINT , `organization` VARCHAR , `participants` VARCHAR , `favorite` SMALLINT , `isInEvent` SMALLINT , `eventId` INTEGER , `theme` INTEGER , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `ProgramLocations` (`program` INTEGER , `location` INTEGER , `generatedId` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `ProgramsTags` (`program` INTEGER , `tag` INTEGER , `order` INTEGER , `generatedId` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `ProgramSpeakers` (`program` INTEGER , `sponsor` INTEGER , `order_column` INTEGER , `generatedId` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `ProgramUsers` (`program` INTEGER , `user` INTEGER , `order_column` INTEGER , `generatedId` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `ProgramSession` (`program` INTEGER , `session` INTEGER , `generatedId` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `LocationMapShapes` (`floor` INTEGER , `location` INTEGER , `type` INTEGER , `coordinates` VARCHAR , `generatedId` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `Buildings` (`title` VARCHAR , `indoors_building_id` INTEGER , `indoors_building_map` VARCHAR , `latitude` BIGINT , `longitude` BIGINT , `mapUrl` VARCHAR , `order_column` INTEGER , `fullDescription` VARCHAR , `briefDescription` VARCHAR , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `Users` (`userid` VARCHAR DEFAULT '-1' , `code` VARCHAR DEFAULT '0' , `email` VARCHAR , `linkedInName` VARCHAR , `linkedInId` VARCHAR , `qr_code_url` VARCHAR , `qr_code_id` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `Speakers` (`phone` VARCHAR , `email` VARCHAR , `company` VARCHAR , `address` VARCHAR , `position` VARCHAR , `insertion` VARCHAR , `nameTitle` VARCHAR , `website` VARCHAR , `linkedinUrl` VARCHAR , `twitterUrl` VARCHAR , `favorite` SMALLINT , `isInEvent` SMALLINT , `eventId` INTEGER , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `ContentPages` (`code` VARCHAR , `linkedIn` VARCHAR , `twitter` VARCHAR , `facebook` VARCHAR , `phone` VARCHAR , `email` VARCHAR , `webSite` VARCHAR , `pdfUrl` VARCHAR , `youtube` VARCHAR , `location` INTEGER , `latitude` DOUBLE PRECISION , `longitude` DOUBLE PRECISION , `sequence` INTEGER , `actionType` INTEGER , `eventId` INTEGER , `price` VARCHAR , `contactPerson` VARCHAR , `startTime` VARCHAR , `endTime` VARCHAR , `address` VARCHAR , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `ProgramThemes` (`color` VARCHAR , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `Auctions` (`exhibitor` INTEGER , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `Images` (`url` VARCHAR , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `messages_mb` (`messageType` INTEGER , `image` INTEGER , `favorite` SMALLINT , `authorname` VARCHAR , `foreignauthor` VARCHAR , `created` BIGINT , `modified` BIGINT , `text` VARCHAR , `parent_msg_id` INTEGER , `author_id` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `messages_other` (`messageType` INTEGER , `image` INTEGER , `favorite` SMALLINT , `authorname` VARCHAR , `foreignauthor` VARCHAR , `created` BIGINT , `modified` BIGINT , `text` VARCHAR , `parent_msg_id` INTEGER , `author_id` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `MMChatModel` (`recipient_id` INTEGER , `recipient_name` VARCHAR , `already_read` SMALLINT , `messageType` INTEGER , `image` INTEGER , `favorite` SMALLINT , `authorname` VARCHAR , `foreignauthor` VARCHAR , `created` BIGINT , `modified` BIGINT , `text` VARCHAR , `parent_msg_id` INTEGER , `author_id` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `MMUsers` (`full_name` VARCHAR , `first_name` VARCHAR , `last_name` VARCHAR , `name_insertion` VARCHAR , `address` VARCHAR , `sector` VARCHAR , `expertise` VARCHAR , `expertiseShort` VARCHAR , `phone` VARCHAR , `web_site` VARCHAR , `position` VARCHAR , `company` VARCHAR , `industry` VARCHAR , `email` VARCHAR , `linkedInUrl` VARCHAR , `linkedInFullName` VARCHAR , `linkedInId` VARCHAR , `twitterUrl` VARCHAR , `twitterScreenName` VARCHAR , `facebookUrl` VARCHAR , `googlePlusUrl` VARCHAR , `description` VARCHAR , `location` VARCHAR , `location_id` INTEGER , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `MMUserRatings` (`other_user` INTEGER , `this_user` INTEGER , `rating` INTEGER , `like_status` VARCHAR , `committed` SMALLINT , `status_uploaded` SMALLINT , `composite_id` VARCHAR , PRIMARY KEY (`composite_id`) );
CREATE TABLE `MMUserMatches` (`this_user` INTEGER , `other_user` INTEGER , `is_new` SMALLINT , `composite_id` VARCHAR , PRIMARY KEY (`composite_id`) );
CREATE TABLE `Participants` (`order` INTEGER , `phone` VARCHAR , `email` VARCHAR , `company` VARCHAR , `address` VARCHAR , `website` VARCHAR , `position` VARCHAR , `insertion` VARCHAR , `nameTitle` VARCHAR , `facebook` VARCHAR , `linkedinUrl` VARCHAR , `twitterUrl` VARCHAR , `favorite` SMALLINT , `isInEvent` SMALLINT , `eventId` INTEGER , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `LooknFeel` (`type` INTEGER , `actionType` INTEGER , `enabled` SMALLINT , `isPublic` SMALLINT , `version` VARCHAR , `sequence` INTEGER , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `LooknFeelImage` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT , `owner` INTEGER , `type` INTEGER , `imageMdpi` INTEGER , `imageHdpi` INTEGER , `imageXHdpi` INTEGER , `imageXXHdpi` INTEGER );
CREATE TABLE `LooknFeelColor` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT , `owner` INTEGER , `type` INTEGER , `color` VARCHAR );
CREATE TABLE `LooknFeelParameters` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT , `owner` INTEGER , `type` INTEGER , `parameter` VARCHAR );
CREATE TABLE `Novelties` (`range` INTEGER , `link` VARCHAR , `favorite` SMALLINT , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `NoveltiesLocations` (`novelty` INTEGER , `location` INTEGER , `generatedId` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `Ranges` (`value` INTEGER , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `MapIcons` (`image` INTEGER DEFAULT -1 , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `categories` (`sequence` INTEGER , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `TouristInfo` (`sequence` INTEGER , `mapIcon` INTEGER , `website` VARCHAR , `email` VARCHAR , `phone` VARCHAR , `address` VARCHAR , `latitude` FLOAT , `longitude` FLOAT , `youtube` VARCHAR , `pdfUrl` VARCHAR , `category` INTEGER , `altitude` INTEGER , `displayInInfoList` SMALLINT , `displayInPoiList` SMALLINT , `favorite` SMALLINT , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `PushNotification` (`title` VARCHAR , `message` VARCHAR , `push_timestamp` BIGINT , `is_new` SMALLINT , `metadata` VARCHAR , `push_sha1` VARCHAR , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `TempPushNotification` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT , `push_sha1` VARCHAR );
CREATE TABLE `AlbumsImages` (`album` INTEGER , `sequence` INTEGER , `image` INTEGER DEFAULT -1 , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `Albums` (`title` VARCHAR , `sequence` INTEGER , `image` INTEGER DEFAULT -1 , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `VideoItems` (`link` VARCHAR , `sequence` INTEGER , `album` INTEGER , `identifier` VARCHAR , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `VideoAlbums` (`sequence` INTEGER , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `Contentlist` (`submoduleId` INTEGER , `content_type` VARCHAR , `content` VARCHAR , `_order` INTEGER , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `Submodule` (`actionType` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `facilities` (`category` INTEGER , `url` VARCHAR , `location` INTEGER , `sequence` INTEGER , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `Pdfs` (`title` VARCHAR , `link` VARCHAR , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `programPDF` (`pdf` INTEGER , `program` INTEGER , `generatedId` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `Devices` (`serialNumber` VARCHAR , `name` VARCHAR , `isFavorite` SMALLINT , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `DeviceErrors` (`deviceId` INTEGER , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `DeviceErrorSolution` (`userGroup` INTEGER , `deviceError` INTEGER , `generatedId` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `UserGroups` (`ord` INTEGER , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `FileEntities` (`categoryId` INTEGER , `link` VARCHAR , `isNeedUpdate` SMALLINT , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `FileEntityTags` (`fileEntity` INTEGER , `tag` INTEGER , `ord` INTEGER , `generatedId` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `FileEntityUserGroup` (`userGroup` INTEGER , `fileEntity` INTEGER , `generatedId` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `FileEntityDevice` (`fileEntity` INTEGER , `device` INTEGER , `generatedId` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `PublicEvents` (`code` VARCHAR , `price` VARCHAR , `startTime` VARCHAR , `endTime` VARCHAR , `isConnectionBetweenEventAndPushNotDeleted` SMALLINT , `isDownload` SMALLINT , `isPublic` SMALLINT , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `SavedTags` (`tagId` INTEGER , `eventId` INTEGER , `actionType` INTEGER , `isInEvent` SMALLINT , `generatedId` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `sections` (`category` INTEGER , `sequence` INTEGER , `is_open` SMALLINT , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `Polls` (`startDate` BIGINT , `endDate` BIGINT , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `PollAnswers` (`poll` INTEGER , `sequence` INTEGER , `checked` SMALLINT , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `Invitations` (`authorId` INTEGER , `meetingId` INTEGER , `state` VARCHAR , `is_new` SMALLINT , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `Meetings` (`title` VARCHAR , `startTime` VARCHAR , `endTime` VARCHAR , `locationId` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `labels` (`key` VARCHAR , `image` INTEGER , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `Beacons` (`mac` VARCHAR , `uuid` VARCHAR , `major` INTEGER , `major_hex` VARCHAR , `minor` INTEGER , `minor_hex` VARCHAR , `_id` INTEGER , PRIMARY KEY (`_id`) );
CREATE TABLE `BeaconFloorReference` (`beacon_id` INTEGER , `floor_id` INTEGER , `x` INTEGER , `y` INTEGER , `z` INTEGER , `generatedId` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `BeaconRelatedActions` (`type` VARCHAR , `condition` VARCHAR , `repeatable` SMALLINT , `repeat_interval` INTEGER , `proximity_definition` VARCHAR , `owner` INTEGER , `title` VARCHAR , `message` VARCHAR , `link` VARCHAR , `save_to_db` SMALLINT , `generatedId` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `BeaconActionOccurrence` (`_id` VARCHAR , `beaconId` INTEGER , `actionType` VARCHAR , `time` BIGINT , PRIMARY KEY (`_id`) , UNIQUE (`beaconId`,`actionType`) );
CREATE TABLE `BeaconsExhibitors` (`exhibitor_id` INTEGER , `beacon_id` INTEGER , `generatedId` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `AuctionLocalization` (`owner` INTEGER , `localizedAuctionTitle` VARCHAR , `localizedAuctionDescription` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `SponsorLocalization` (`owner` INTEGER , `localizedSponsorTitle` VARCHAR , `localizedSponsorBriefDescription` VARCHAR , `localizedSponsorFullDescription` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `TagsLocalization` (`owner` INTEGER , `localizedTagsTitle` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `ExhibitorLocalization` (`owner` INTEGER , `title` VARCHAR , `localizedExhibitorBriefDescription` VARCHAR , `localizedExhibitorFullDescription` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `ProgramLocalization` (`owner` INTEGER , `localizedProgramsTitle` VARCHAR , `localizedProgramsBriefDescription` VARCHAR , `localizedProgramsFullDescription` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `LocationLocalization` (`owner` INTEGER , `localizedLocationTitle` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `SpeakerLocalization` (`owner` INTEGER , `localizedSpeakerFirstName` VARCHAR , `localizedSpeakerFullName` VARCHAR , `localizedSpeakerBriefDescription` VARCHAR , `localizedSpeakerFullDescription` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `BuildingLocalization` (`owner` INTEGER , `localizedBuildingTitle` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `FloorLocalization` (`owner` INTEGER , `localizedFloorTitle` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `NewsLocalization` (`owner` INTEGER , `localizedNewsTitle` VARCHAR , `localizedNewsBriefDescription` VARCHAR , `localizedNewsFullDescription` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `ParticipantLocalization` (`owner` INTEGER , `localizedParticipantFirstName` VARCHAR , `localizedParticipantFullName` VARCHAR , `localizedParticipantBriefDescription` VARCHAR , `localizedParticipantFullDescription` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `LooknFeelLocalization` (`owner` INTEGER , `localizedLFTitle` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `NoveltiesLocalization` (`owner` INTEGER , `title` VARCHAR , `briefDescription` VARCHAR , `fullDescription` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `RangeLocalization` (`owner` INTEGER , `localizedRangeAlias` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `CategoryLocalization` (`owner` INTEGER , `localizedCategoryTitle` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `TouristicInfoLocalization` (`owner` INTEGER , `localizedTitle` VARCHAR , `localizedBriefDescription` VARCHAR , `localizedFullDescription` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `ContentListLocalization` (`owner` INTEGER , `localized_title` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `ContentPageLocalization` (`owner` INTEGER , `localizedContentPageTitle` VARCHAR , `localizedContentPageContent` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `FacilityLocalization` (`owner` INTEGER , `localizedFacilityTitle` VARCHAR , `localizedFacilityBriefDescr` VARCHAR , `localizedFacilityFullDescr` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `HorecasLocalization` (`owner` INTEGER , `localizedHorecasTitle` VARCHAR , `localizedHorecasBriefDescr` VARCHAR , `localizedHorecasFullDescr` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `DeviceLocalization` (`owner` INTEGER , `localizedDeviceDescription` VARCHAR , `localizedDeviceExtraInfo` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `DeviceErrorLocalization` (`owner` INTEGER , `title` VARCHAR , `description` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `DeviceErrorSolutionLocalization` (`owner` INTEGER , `solution_description` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `UserGroupLocalization` (`owner` INTEGER , `localizedUserGroupTitle` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `FileEntityLocalization` (`owner` INTEGER , `title` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `EventLocalization` (`owner` INTEGER , `localizedPublicEventTitle` VARCHAR , `localizedPublicEventDescription` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `SectionLocalization` (`owner` INTEGER , `localizedSectionTitle` VARCHAR , `localizedSectionDescription` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `PollLocalization` (`owner` INTEGER , `localizedPollTitle` VARCHAR , `localizedPollDescription` VARCHAR , `localizedPollThanksTitle` VARCHAR , `localizedPollThanksDescription` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `PollAnswerLocalization` (`owner` INTEGER , `localizedPollAnswerTitle` VARCHAR , `localizedPollAnswerDescription` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `MMUserLocalization` (`owner` INTEGER , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `VideoAlbumsLocalization` (`owner` INTEGER , `title` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `VideoItemsLocalization` (`owner` INTEGER , `title` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );
CREATE TABLE `LabelsModelLocalization` (`owner` INTEGER , `localizedLabelText` VARCHAR , `localization_id` INTEGER PRIMARY KEY AUTOINCREMENT , `language` VARCHAR );

INSERT INTO `Config` (`eventLocationNotificationTitle`, `eventLocationNotificationText`, `indoorsApiKey`, `callNumber`, `webContainer1`, `webContainer2`, `webContainer3`, `notificationsRegisterLink`, `sendEmail`, `participantsCode`, `appPassword`, `loginMessageNL`, `loginErrorNL`, `loginErrorEN`, `loginMessageFR`, `loginErrorFR`, `loginMessageEN`, `participantsContact`, `defaultLanguage`, `twitterSharingCallback`, `facebookSharingCallback`, `linkedinSharingCallback`, `twitterUpdateInterval`, `defaultFloorId`, `diffUpdateUrl`, `sendScheduleRatingUrl`, `networkingInvitationsUrl`, `networkingInvitationsReview`, `networkingMeetingsUrl`, `rateScheduleHoursLimit`, `diffUpdateInfoUrl`, `lastVerUrl`, `syncPeriod`, `mbUserRegisterUrl`, `mbUserEditUrl`, `mbUserLinkedinUrl`, `mbUserTwitterUrl`, `mbUserFacebookUrl`, `mbUserGoogleUrl`, `mbUserFriendsUrl`, `mbUserFavoritesUrl`, `mbUserPassword`, `mbUserUpdatePassword`, `mbUserCreate`, `mbUserUpdateImage`, `mbUserRecoverPassword`, `mbMessagesListUrl`, `mbPrivateMessagesListUrl`, `mbMessagePostUrl`, `twitterUrl`, `twitterOfficialUrl`, `curVersion`, `twitterKey`, `twitterSecret`, `facebookKey`, `facebookSecret`, `linkedinKey`, `linkedinSecret`, `hashTag`, `shareUrl`, `staticUrl`, `lookAndFeelURL`, `mbUserRegisterSocialURL`, `googleClientId`, `externalLoginUrl`, `externalLoginMessageEN`, `externalLoginMessageNL`, `externalLoginMessageFR`, `externalLoginErrorEN`, `externalLoginErrorNL`, `externalLoginErrorFR`, `privateEventId`, `publicEventsUrl`, `apiImageProviderEx`, `userGroupSelectorPageId`, `pollVoteUrl`, `pollIsVotedUrl`, `eventsTimeZone`, `userFavoriteSchedulesUrl`, `apiSwipeUserList`, `apiSwipeUserRate`, `apiSwipeMatchedUsers`, `_id`)
  VALUES ('', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', 'en', '', '', '', 30, -1, '', '', '', '', '', -1, '', '', 60, '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', 0, '', '', '', '', '', '', '', '', 'https://api.conference-app.example/mobile.svc/v3/statistics', 'https://api.conference-app.example/mobile.svc/v3/look-and-feel/', '', '', '', '', '', '', '', '', '', 0, '', '', -1, '', '', '', '', '', '', '', 0);

-- Fixed look-and-feel rows: 101 home, 103 search by tags, 104 action bar, 105 favourite,
-- 106 share, 107 twitter, 108 detail header, 109 interactive text, 110 brochure,
-- 111 action button, 112 application parameters.
INSERT INTO `LooknFeel` (`_id`, `type`) VALUES (101, 0), (103, 0), (104, 0), (105, 0), (106, 0), (107, 0), (108, 0), (109, 0), (110, 0), (111, 0), (112, 0);
INSERT INTO `LooknFeelLocalization` (`owner`, `language`, `localizedLFTitle`) VALUES (103, 'en', 'Search by tags'), (103, 'nl', 'Zoeken op tags'), (103, 'fr', 'Recherche par tags');
INSERT INTO `LooknFeelColor` (`owner`, `type`, `color`) VALUES (101, 1, '#FFFFFF'), (103, 1, '#37474F'), (103, 2, '#FFFFFF'), (104, 1, '#1565C0'), (104, 3, '#1E88E5'), (105, 1, '#FFC107'), (106, 1, '#1565C0'), (109, 2, '#1565C0'), (110, 1, '#1565C0'), (110, 2, '#FFFFFF'), (111, 1, '#1565C0'), (111, 2, '#FFFFFF');

-- Home modules (type 401; the row id is the module's action type): program, exhibitors,
-- speakers, news, sponsors, info.
INSERT INTO `LooknFeel` (`_id`, `type`, `actionType`, `enabled`, `isPublic`, `version`, `sequence`) VALUES
  (1, 401, 1, 1, 1, '2.0', 1),
  (2, 401, 2, 1, 1, '2.0', 2),
  (4, 401, 4, 1, 1, '2.0', 3),
  (5, 401, 5, 1, 1, '2.0', 4),
  (6, 401, 6, 1, 1, '2.0', 5),
  (7, 401, 7, 1, 1, '2.0', 6);
INSERT INTO `LooknFeelLocalization` (`owner`, `language`, `localizedLFTitle`) VALUES
  (1, 'en', 'Program'), (1, 'nl', 'Programma'), (1, 'fr', 'Programme'),
  (2, 'en', 'Exhibitors'), (2, 'nl', 'Exposanten'), (2, 'fr', 'Exposants'),
  (4, 'en', 'Speakers'), (4, 'nl', 'Sprekers'), (4, 'fr', 'Orateurs'),
  (5, 'en', 'News'), (5, 'nl', 'Nieuws'), (5, 'fr', 'Actualités'),
  (6, 'en', 'Sponsors'), (6, 'nl', 'Sponsors'), (6, 'fr', 'Sponsors'),
  (7, 'en', 'Info'), (7, 'nl', 'Info'), (7, 'fr', 'Infos');
INSERT INTO `LooknFeelColor` (`owner`, `type`, `color`) VALUES
  (1, 1, '#1565C0'), (1, 2, '#FFFFFF'),
  (2, 1, '#2E7D32'), (2, 2, '#FFFFFF'),
  (4, 1, '#6A1B9A'), (4, 2, '#FFFFFF'),
  (5, 1, '#C62828'), (5, 2, '#FFFFFF'),
  (6, 1, '#EF6C00'), (6, 2, '#FFFFFF'),
  (7, 1, '#00838F'), (7, 2, '#FFFFFF');
