/*
 * A staff account stored as a database object under the id prefix "usr", holding a numeric id,
 * login and logout times, last tab, served order, pin and cost fields, with name, role and the
 * cash-drawer flag kept in BlProperty wrappers. The role and the cash-drawer flag depend on each
 * other: an Admin role makes the flag true both when it is stored and when it is read. Static
 * lookups find a user in a list by numeric id. Equality and hashing use the plain fields only, so
 * name, role and the cash-drawer flag take no part in them.
 */
package com.zaldevik.bl.beans;

import com.zaldevik.bl.beans.abstractions.DatabaseObject;
import com.zaldevik.bl.model.BlProperty;
import com.zaldevik.bl.model.simple.SimpleBlProperty;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User extends DatabaseObject {
    public final static String ID_PREFIX = "usr";


    /**
     * Both this and EMPTY_USER_ID are -1, so a comparison against either constant cannot tell a
     * "no order served" value from a "no user" value.
     */
    public static final long NO_CURRENTLY_SERVED = -1L;
    public static final long EMPTY_USER_ID = -1L;

    /**
     * Roles are stored as strings, and the checks in this class compare against ADMIN_ROLE rather
     * than this enum; the constant names below spell the same three values.
     */
    public enum UserRole {
        Admin, Manager, User,
    }

    public static final String ADMIN_ROLE = "Admin";
    public static final String MANAGER_ROLE = "Manager";
    public static final String USER_ROLE = "User";

    private long numericId;
    private long last_login; // UNIX Time
    private long last_logout;// UNIX Time
    private int last_tab;    // Index of last tab the user was viewing
    private long currently_served_order;
    private int pin;
    private boolean isDeleted;
    private double userCost; //Used for calculating user price
    private String email;
    private String password;
    private int userBlocked;

    /**
     * Final, so each user keeps the same property objects for life; only their contents change
     * through the setters.
     */
    private final BlProperty<Boolean> canOpenCashDrawer;
    private final BlProperty<String> name;
    private final BlProperty<String> role;

    public User() {
        super(ID_PREFIX);
        canOpenCashDrawer = new SimpleBlProperty<>();
        name = new SimpleBlProperty<>();
        role = new SimpleBlProperty<>();
    }

    /**
     * The given property objects are stored as they are, so whoever else holds them sees later
     * changes. isDeleted, userCost, email, password and userBlocked keep their Java defaults
     * (false, 0.0, null, 0), and the Admin rule in setRole is not run here.
     */
    public User(long numericId, BlProperty<String> role, BlProperty<String> nameProperty, long lastLogin, long lastLogout, int lastTab,
                long currently_served_order, int pin, BlProperty<Boolean> canOpenCashDrawerProperty) {
        super(ID_PREFIX);
        this.numericId = numericId;
        this.name = nameProperty;
        this.role = role;
        this.last_login = lastLogin;
        this.last_logout = lastLogout;
        this.last_tab = lastTab;
        this.currently_served_order = currently_served_order;
        this.pin = pin;
        this.canOpenCashDrawer = canOpenCashDrawerProperty;
    }

    public BlProperty<String> nameProperty() {
        return name;
    }

    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public BlProperty<String> roleProperty() {
        return role;
    }

    public String getRole() {
        return role.get();
    }

    public void setRole(String role) {
        // This runs before the new role is stored, so setCanOpenCashDrawer still sees the old
        // role; passing true stores true either way. Moving a user away from Admin later leaves
        // the stored true in place.
        if (role != null && role.equals(ADMIN_ROLE)) {
            this.setCanOpenCashDrawer(true);
        }
        this.role.set(role);
    }

    /**
     * Returns the ID of the currently served order.
     *
     * @return id of the currently served order or NO_CURRENTLY_SERVED if none.
     */
    public long getCurrently_served_order() {
        return currently_served_order;
    }

    public void setCurrently_served_order(long currently_served_order) {
        this.currently_served_order = currently_served_order;
    }

    public int getLast_tab() {
        return last_tab;
    }

    public void setLast_tab(int last_tab) {
        this.last_tab = last_tab;
    }

    public long getLast_logout() {
        return last_logout;
    }

    public void setLast_logout(long last_logout) {
        this.last_logout = last_logout;
    }

    @JsonProperty("id")
    public long getNumericId() {
        return numericId;
    }

    @JsonProperty("id")
    public void setNumericId(long id) {
        this.numericId = id;
    }

    public long getLast_login() {
        return last_login;
    }

    public void setLast_login(long last_login) {
        this.last_login = last_login;
    }

    public int getPin() {
        return pin;
    }

    public void setPin(int pin) {
        this.pin = pin;
    }

    @JsonProperty("isDeleted")
    public boolean isDeleted() {
        return isDeleted;
    }

    @JsonProperty("isDeleted")
    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public double getUserCost() {
        return userCost;
    }

    public void setUserCost(double userPrice) {
        this.userCost = userPrice;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getUserBlocked() {
        return userBlocked;
    }

    public void setUserBlocked(int userBlocked) {
        this.userBlocked = userBlocked;
    }

    public boolean getCanOpenCashDrawer() {
        // Admin is always allowed, whatever is stored; for other roles a value that was never set
        // (null) reads as false.
        if (getRole() != null && getRole().equals(ADMIN_ROLE)) {
            return true;
        } else {
            final Boolean canOpenCashDrawer = this.canOpenCashDrawer.get();
            return canOpenCashDrawer == null ? false : canOpenCashDrawer;
        }
    }

    public BlProperty<java.lang.Boolean> canOpenCashDrawerProperty() {
        return canOpenCashDrawer;
    }

    public void setCanOpenCashDrawer(boolean canOpenCashDrawer) {
        // For an Admin, a false argument is ignored and true is stored.
        if (getRole() != null && getRole().equals(ADMIN_ROLE)) {
            this.canOpenCashDrawer.set(true);
        } else {
            this.canOpenCashDrawer.set(canOpenCashDrawer);
        }
    }

    /**
     * Matches on numeric id only. The list must not be null and must hold no null entries, since
     * both are dereferenced directly; the first match wins and null means none.
     */
    public static User findUserById(List<User> users, User user) {
        for (User us : users) {
            if (us.getNumericId() == user.getNumericId()) {
                return us;
            }
        }
        return null;
    }

    /**
     * A null list gives null, and null entries are skipped; otherwise the first user with the id
     * is returned, or null if none has it.
     */
    public static User findUserById(List<User> users, long userId) {
        if (users != null) {
            for (User us : users) {
                if (us != null && us.getNumericId() == userId) {
                    return us;
                }
            }
        }
        return null;
    }

    /**
     * Holds the single id EMPTY_USER_ID; Ticket.getWaiterNameByTicket checks a waiter id against
     * it to return an empty name instead of looking the user up.
     */
    public static final List<Long> EMPTY_USERS_IDS;

    static {
        EMPTY_USERS_IDS = new LinkedList<Long>() {{
            add(EMPTY_USER_ID);
        }};
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof User)) return false;

        User other = (User) obj;

        // userCost goes through Double.equals, so two NaN costs count as equal while 0.0 and -0.0
        // do not. Two users that differ only in name, role or cash-drawer flag are equal.
        return this.getNumericId() == other.getNumericId() &&
                this.getLast_login() == other.getLast_login() &&
                this.getLast_logout() == other.getLast_logout() &&
                this.getLast_tab() == other.getLast_tab() &&
                this.getCurrently_served_order() == other.getCurrently_served_order() &&
                this.getPin() == other.getPin() &&
                this.isDeleted() == other.isDeleted() &&
                Double.valueOf(this.getUserCost()).equals(other.getUserCost()) &&
                Objects.equals(this.getEmail(), other.getEmail()) &&
                Objects.equals(this.getPassword(), other.getPassword()) &&
                this.getUserBlocked() == other.getUserBlocked();
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal users always hash alike.
        return Objects.hash(getNumericId(), getLast_login(), getLast_logout(), getLast_tab(),
                getCurrently_served_order(), getPin(), isDeleted(), getUserCost(), getEmail(),
                getPassword(), getUserBlocked());
    }

    @Override
    public java.lang.String toString() {
        // Falls back to "N/A" when no name is set.
        return name.get() != null ? name.get() : "N/A";
    }
}
