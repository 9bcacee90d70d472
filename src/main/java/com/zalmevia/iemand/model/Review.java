package com.zalmevia.iemand.model;

// KEEP INCLUDES - put your custom includes here
import com.zalmevia.iemand.App;
// KEEP INCLUDES END
/**
 * Entity mapped to table "REVIEW".
 */
public class Review {

    private Long id;
    private int rating;
    private String review;
    private int duration;
    private long client_id;
    private long professional_id;
    private String clientName;


    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public Review() {
    }

    public Review(Long id, int rating, String review, int duration, long client_id, long professional_id, String clientName) {
        this.id = id;
        this.rating = rating;
        this.review = review;
        this.duration = duration;
        this.client_id = client_id;
        this.professional_id = professional_id;
        this.clientName = clientName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getReview() {
        return review;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getClient_id() {
        return client_id;
    }

    public void setClient_id(long client_id) {
        this.client_id = client_id;
    }

    public long getProfessional_id() {
        return professional_id;
    }

    public void setProfessional_id(long professional_id) {
        this.professional_id = professional_id;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    // KEEP METHODS - put your custom methods here
    /**
     * The stored user on the other side of this review from the signed-in user, or null.
     */
    public User getOtherUser() {
        return App.get().getDaoSession().getUserDao().load(client_id == User.get().getId() ? professional_id : client_id);
    }
    // KEEP METHODS END

}
