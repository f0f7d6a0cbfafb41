/*
 * Plain holder of one Facebook user's id, name, birthday, gender and picture URL, filled by
 * FacebookAndroid.extractPersonInfo and passed to native callbacks.
 */
package fenix.platform.android.social;

public class SocialPerson {
    private String personId;
    private String name;
    private String birthday;
    private String gender;
    /**
     * Stays null when the response has no picture object; the other fields get an empty string
     * when their key is missing.
     */
    private String pictureUrl;

    public String getPersonId() {
        return personId;
    }

    public String getName() {
        return name;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getGender() {
        return gender;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }
}
