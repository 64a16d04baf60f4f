package com.obvalin.model;

import java.util.ArrayList;

/**
 * The agent's sign-up template: its name, its fields, whether the agent may edit them, and
 * whether a team is asked for.
 */
public class SignupTemplateData {

    private String signup_template_name;
    private ArrayList<CustomField> signup_template_items;
    private int is_editable;
    private int is_team_enabled;

    public String getSignup_template_name() {
        return signup_template_name;
    }

    public ArrayList<CustomField> getSignup_template_items() {
        return signup_template_items;
    }

    public boolean isEditable() {
        return is_editable == 1;
    }

    public boolean isTeamEnabled() {
        return is_team_enabled == 1;
    }
}
