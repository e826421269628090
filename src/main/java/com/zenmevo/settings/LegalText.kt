/*
 * Holds the app's legal disclaimer and privacy text as data rather than as screens. Each
 * LegalSection pairs one heading string-resource id with an ordered list of paragraph
 * string-resource ids. Because only resource ids are stored, the actual wording is looked up from
 * the string resources, for whatever locale is active, by the code that reads these lists. Both
 * top-level lists are built with listOf, so they are read-only and are created once, when this
 * file's top-level properties are first touched. Order comes only from list position; nothing here
 * sorts or reads the number in a heading's name.
 */
package com.zenmevo.settings

import com.zenmevo.R

/**
 * Fifteen sections holding thirty-two paragraphs in total: five in the first section, seven in the
 * second, one in each of the third through twelfth, four in the thirteenth, four in the fourteenth
 * and two in the last. Paragraphs are flat. An introductory line such as legal_you_agree_not_to
 * sits in the same list as the items after it, so any lead-in and bullet distinction exists only
 * in the resource text. The number in each heading resource name is not tied to its list index.
 * Inserting a section anywhere but the end means renumbering the later headings' text by hand.
 */
val DISCLAIMER_SECTIONS =
    listOf(
        LegalSection(
            heading = R.string.legal_1_eligibility,
            paragraphs = listOf(
                R.string.legal_you_must_be_at_least_18_years_old_or_the_lega,
                R.string.legal_you_are_legally_eligible_to_enter_into_this_a,
                R.string.legal_all_information_you_submit_is_truthful_and_ac,
                R.string.legal_you_have_not_been_convicted_of_a_felony_sex_c,
                R.string.legal_we_reserve_the_right_to_deny_access_or_remove,
            ),
        ),
        LegalSection(
            heading = R.string.legal_2_user_code_of_conduct,
            paragraphs = listOf(
                R.string.legal_you_agree_not_to,
                R.string.legal_harass_threaten_abuse_or_intimidate_other_use,
                R.string.legal_share_sexually_explicit_violent_hateful_discr,
                R.string.legal_impersonate_any_person_or_entity_or_misrepres,
                R.string.legal_use_the_app_for_commercial_purposes_scams_or,
                R.string.legal_use_automation_bots_scrapers_etc_to_access_or,
                R.string.legal_we_reserve_the_right_to_suspend_or_permanentl,
            ),
        ),
        LegalSection(
            heading = R.string.legal_3_safety_notice,
            paragraphs = listOf(
                R.string.legal_you_are_fully_responsible_for_your_interactio,
            ),
        ),
        LegalSection(
            heading = R.string.legal_4_content_and_licensing,
            paragraphs = listOf(
                R.string.legal_you_retain_ownership_of_content_you_upload_bu,
            ),
        ),
        LegalSection(
            heading = R.string.legal_5_account_suspension_and_termination,
            paragraphs = listOf(
                R.string.legal_we_may_suspend_or_delete_your_account_for_vio,
            ),
        ),
        LegalSection(
            heading = R.string.legal_6_limitation_of_liability,
            paragraphs = listOf(
                R.string.legal_we_are_not_liable_for_any_damages_related_to,
            ),
        ),
        LegalSection(
            heading = R.string.legal_7_privacy,
            paragraphs = listOf(
                R.string.legal_see_our_privacy_policy_for_details_on_how_we,
            ),
        ),
        LegalSection(
            heading = R.string.legal_8_third_party_services,
            paragraphs = listOf(
                R.string.legal_we_are_not_responsible_for_third_party_sites,
            ),
        ),
        LegalSection(
            heading = R.string.legal_9_governing_law_dispute_resolution,
            paragraphs = listOf(
                R.string.legal_this_agreement_is_governed_by_the_laws_of_the,
            ),
        ),
        LegalSection(
            heading = R.string.legal_10_changes_to_this_agreement,
            paragraphs = listOf(R.string.legal_we_may_modify_these_terms_at_any_time_continu),
        ),
        LegalSection(
            heading = R.string.legal_11_indemnification,
            paragraphs = listOf(
                R.string.legal_you_agree_to_indemnify_and_hold_us_harmless_f,
            ),
        ),
        LegalSection(
            heading = R.string.legal_12_contact,
            paragraphs = listOf(R.string.legal_for_questions_or_concerns_contact_us),
        ),
        LegalSection(
            heading = R.string.legal_13_meeting_in_person,
            paragraphs = listOf(
                R.string.legal_lalita_is_a_platform,
                R.string.legal_we_are_not_responsible_for_anything_between_users,
                R.string.legal_you_are_an_adult_you_are_responsible_for_your_safety,
                R.string.legal_by_using_lalita_you_agree_we_are_not_liable_for_meetings,
            ),
        ),
        LegalSection(
            heading = R.string.legal_14_child_safety,
            paragraphs = listOf(
                R.string.legal_lalita_has_zero_tolerance_for_child_sexual_abuse,
                R.string.legal_any_content_or_behaviour_of_this_kind_will_be,
                R.string.legal_if_you_see_anything_that_puts_a_child_at_risk,
                R.string.legal_lalita_is_for_adults_aged_18_and_over_only,
            ),
        ),
        LegalSection(
            heading = R.string.legal_15_donations,
            paragraphs = listOf(
                R.string.legal_donations_are_voluntary_charitable_gifts,
                R.string.legal_the_generosity_badge_is_a_public_acknowledgment,
            ),
        ),
    )

/**
 * Built the same way as DISCLAIMER_SECTIONS: eleven sections with twenty-eight paragraphs.
 * Sections two, three, four and seven start with a lead-in resource followed by its item
 * resources, giving six, six, five and four entries. Every other section has a single paragraph.
 * An empty paragraphs list would compile, but every section here has at least one entry. Any
 * resource id named here must exist in the string resources, or the build fails at the R
 * reference. Reordering entries changes only the order in which they are read.
 */
val PRIVACY_SECTIONS =
    listOf(
        LegalSection(
            heading = R.string.privacy_1_introduction,
            paragraphs = listOf(R.string.privacy_intro),
        ),
        LegalSection(
            heading = R.string.privacy_2_information_we_collect,
            paragraphs = listOf(
                R.string.privacy_we_collect,
                R.string.privacy_collect_account_data,
                R.string.privacy_collect_profile_content,
                R.string.privacy_collect_location,
                R.string.privacy_collect_communications,
                R.string.privacy_collect_device,
            ),
        ),
        LegalSection(
            heading = R.string.privacy_3_how_we_use_your_data,
            paragraphs = listOf(
                R.string.privacy_we_use_your_data_to,
                R.string.privacy_use_create_account,
                R.string.privacy_use_match,
                R.string.privacy_use_personalize,
                R.string.privacy_use_communicate,
                R.string.privacy_use_improve,
            ),
        ),
        LegalSection(
            heading = R.string.privacy_4_sharing_of_information,
            paragraphs = listOf(
                R.string.privacy_we_may_share_with,
                R.string.privacy_share_providers,
                R.string.privacy_share_law_enforcement,
                R.string.privacy_share_other_users,
                R.string.privacy_no_sell,
            ),
        ),
        LegalSection(
            heading = R.string.privacy_5_data_security,
            paragraphs = listOf(R.string.privacy_security),
        ),
        LegalSection(
            heading = R.string.privacy_6_data_retention,
            paragraphs = listOf(R.string.privacy_retention),
        ),
        LegalSection(
            heading = R.string.privacy_7_your_rights,
            paragraphs = listOf(
                R.string.privacy_rights_intro,
                R.string.privacy_right_access,
                R.string.privacy_right_object,
                R.string.privacy_right_withdraw,
            ),
        ),
        LegalSection(
            heading = R.string.privacy_8_children_privacy,
            paragraphs = listOf(R.string.privacy_children),
        ),
        LegalSection(
            heading = R.string.privacy_9_international_transfers,
            paragraphs = listOf(R.string.privacy_transfers),
        ),
        LegalSection(
            heading = R.string.privacy_10_changes,
            paragraphs = listOf(R.string.privacy_changes),
        ),
        LegalSection(
            heading = R.string.privacy_11_contact_us,
            paragraphs = listOf(R.string.privacy_contact),
        ),
    )
