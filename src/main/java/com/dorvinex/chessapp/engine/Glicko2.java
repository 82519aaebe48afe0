/*
 * Implements the Glicko-2 rating update. Rating keeps the public-scale rating, deviation and
 * volatility together with the internal mu and phi, which setState recomputes using the 1500
 * centre and the 173.7178 scale. updateRating takes one player plus the opponents and scores of a
 * rating period, then estimates the variance and the improvement. It solves for the new volatility
 * by a root search on volatilityFunction and overwrites the player's Rating in place. Opponent
 * ratings are only read.
 */
package com.dorvinex.chessapp.engine;

import java.util.List;

public class Glicko2 {
    public static class Rating {
        // The Glicko2 standard name rating
        private double rating;

        // The Glicko2 standard name ratingDeviation (RD)
        private double deviation;

        // The Glicko2 standard name volatility
        private double volatility;

        // The internal mu rating
        private double mu;

        // The internal phi rating
        private double phi;

        public double getDeviation() {
            return deviation;
        }

        /**
         * New players start at 1500 with deviation 350 and volatility 0.06, which gives mu 0 and
         * phi about 2.0148.
         */
        public Rating() {
            setState(1500, 350, 0.06);
        }

        public Rating(String rating, String deviation, String volatility) {
           setState(Double.parseDouble(rating), Double.parseDouble(deviation), Double.parseDouble(volatility));
        }

        public double getRating() {
            return rating;
        }

        double getPhi() {
            return phi;
        }

        double getMu() {
            return mu;
        }

        public double getVolatility() {
            return volatility;
        }

        public void setRating(double rating) {
            this.rating = rating;
        }

        /**
         * Set the player's rating data.
         */
        public final void setState(double rating, double deviation, double volatility) {
            this.rating = rating;
            this.deviation = deviation;
            this.volatility = volatility;
            mu = ratingToMu(rating);
            // note the naming difference in phi vs deviation!
            phi = deviationToPhi(deviation);
        }

        public String toString() {
            return "Rating [rating=" + rating + ", deviation=" + deviation
                    + ", volatility=" + volatility + "]";
        }
    }

    /**
     * Example: 1700 maps to 200 / 173.7178, about 1.1513, and muToRating reverses this up to
     * rounding.
     */
    static double ratingToMu(double rating) {
        return (rating - 1500d) / 173.7178d;
    }

    static double muToRating(double mu) {
        return (mu * 173.7178d) + 1500d;
    }

    static double deviationToPhi(double deviation) {
        return deviation / 173.7178d;
    }

    static double phiToDeviation(double phi) {
        return phi * 173.7178d;
    }

    /**
     * Shrinks an opponent's influence as their uncertainty grows: phi 0 gives 1, and the default
     * phi of about 2.0148 gives about 0.669.
     */
    static double gFunction(double phi) {
        return 1.0d / Math.sqrt(1.0d + 3.0d * phi * phi / (Math.PI * Math.PI));
    }

    /**
     * Logistic win probability from the mu gap, weighted by the opponent's g. Equal mu gives 0.5
     * whatever phi is.
     */
    static double expectedScore(Rating myRating, Rating opponentRating) {
        return 1.0d / (1.0d + Math.exp(-gFunction(opponentRating.getPhi()) * (myRating.getMu() - opponentRating.getMu())));
    }


    /**
     * The function whose root is ln of the new volatility squared. den2 is tau squared, with tau
     * fixed at 0.5, and a is ln of the old volatility squared.
     */
    static double volatilityFunction(double x, double phi, double v, double delta, double a) {
        double ex = Math.pow(Math.E, x);
        double num1 = ex * (delta * delta - phi * phi - v - ex);
        double den1 = 2 * (phi * phi + v + ex) * (phi * phi + v + ex);
        double num2 = x - a;
        double den2 = 0.5d * 0.5d;

        return num1 / den1 - num2 / den2;
    }

    /**
     * Returns without changes when rating or subjectRatings is null or empty, or when the lists
     * differ in length. scores must be non-null and give one score per opponent, in the same
     * order.
     */
    public static void updateRating(Rating rating, List<Rating> subjectRatings, List<Double> scores) {

        // rating player vs list subjects (after a rating period)
        if (rating == null || subjectRatings == null || subjectRatings.isEmpty() || subjectRatings.size() != scores.size()) {
            return;
        }

        double v = 0.0d;
        double outcome = 0.0d;
        for (int i = 0; i < subjectRatings.size(); i++) {
            Rating subjectRating = subjectRatings.get(i);
            double score = scores.get(i);
            double gPhi = gFunction(subjectRating.getPhi());
            double expect = expectedScore(rating, subjectRating);
            // For two equal default players E is 0.5, so each v term is about 0.669^2 / 4, roughly
            // 0.112.
            v += gPhi * gPhi * expect * (1.0d - expect);
            outcome += gPhi * (score - expect);
        }
        v = 1.0d / v;
        double delta = v * outcome;


        // Compute the variable a = ln(volatility ^ 2);
        double a = Math.log(rating.getVolatility() * rating.getVolatility());

        double A = a;

        // If (delta ^ 2 > phi ^ 2 + v) then B = ln(delta ^ 2 - phi ^ 2 - v),
        // otherwise step down from a until the volatility function is no longer negative
        double B = 0.0d;
        // Picks B so that f(A) and f(B) straddle the root. B comes straight from delta when delta
        // is large enough. Otherwise the code steps down from a in steps of 0.5, with k starting
        // at 1, until f is no longer negative.
        if (delta * delta > rating.getPhi() * rating.getPhi() + v) {
            B = Math.log(delta * delta - rating.getPhi() * rating.getPhi() - v);
        } else {
            int k = 1;
            while (volatilityFunction(a - (k * 0.50d), rating.getPhi(), v, delta, a) < 0) {
                k++;
            }
            B = a - (k * 0.50d);
        }

        double PRECION = 0.000001d;
        double fA = volatilityFunction(A, rating.getPhi(), v, delta, a);
        double fB = volatilityFunction(B, rating.getPhi(), v, delta, a);
        double C = 0.0d;
        double fC = 0.0d;
        // Regula falsi with Illinois halving. When C and B bracket the root, A takes B's place;
        // otherwise fA is halved. The loop stops once the bracket is narrower than 1e-6, and
        // exp(A/2) then gives the new volatility.
        while (Math.abs(B - A) > PRECION) {
            C = A + (A - B) * fA / (fB - fA);
            fC = volatilityFunction(C, rating.getPhi(), v, delta, a);
            if (fC * fB < 0) {
                A = B;
                fA = fB;
            } else {
                fA = fA / 2.0d;
            }
            B = C;
            fB = fC;
        }
        double newSigma = Math.exp(A / 2.0d);

        // The pre-period deviation is widened by the new volatility, then narrowed by the
        // information v from this period's games.
        double phiStar = Math.sqrt(rating.getPhi() * rating.getPhi() + newSigma * newSigma);
        double newPhi = 1.0d / Math.sqrt(1.0d / (phiStar * phiStar) + 1.0d / v);

        outcome = 0.0d;
        for (int i = 0; i < subjectRatings.size(); i++) {
            Rating subjectRating = subjectRatings.get(i);
            double score = scores.get(i);
            outcome += gFunction(subjectRating.getPhi()) * (score - expectedScore(rating, subjectRating));
        }
        // The sum above still uses the old mu, because setState only runs at the end. mu then
        // moves by phi'^2 times the summed score surplus.
        double newMu = rating.getMu() + newPhi * newPhi * outcome;

        double newRating = muToRating(newMu);
        double newDeviation = phiToDeviation(newPhi);
        rating.setState(newRating, newDeviation, newSigma);
    }

}
