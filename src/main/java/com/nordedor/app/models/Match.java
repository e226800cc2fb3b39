/*
 * Immutable match record with two team names, score, league and two kick values. All six are kept
 * as plain strings with no parsing or validation, and the private fields are reachable only
 * through getters.
 */
package com.nordedor.app.models;

public class Match {

    private final String teamA, teamB, score, league, kickA, kickB;

    public Match(String teamA, String teamB, String score, String league, String kickA, String kickB) {
        this.teamA = teamA;
        this.teamB = teamB;
        this.score = score;
        this.league = league;
        this.kickA = kickA;
        this.kickB = kickB;
    }

    public String getKickA() {
        return kickA;
    }

    public String getKickB() {
        return kickB;
    }

    public String getLeague() {
        return league;
    }

    public String getScore() {
        return score;
    }

    public String getTeamA() {
        return teamA;
    }

    public String getTeamB() {
        return teamB;
    }
}
