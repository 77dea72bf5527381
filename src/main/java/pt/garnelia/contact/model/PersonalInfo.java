/*
 * Immutable record of an employee's number, name, company, department and function, plus a
 * last-update value and a notification token, all stored as given and returned by plain getters.
 */
package pt.garnelia.contact.model;

public class PersonalInfo {
    /**
     * JSONParser.parseLicence fills this with the dataOrigem string it receives and sets
     * notificationToken to an empty string.
     */
    private String lastUpdate;
    private String employeeNumber;
    private String employeeName;
    private String companyName;
    private String department;
    private String function;
    private String notificationToken;

    public PersonalInfo(String lastUpdate, String employeeNumber, String employeeName, String companyName, String department, String function, String notificationToken) {
        this.lastUpdate = lastUpdate;
        this.employeeNumber = employeeNumber;
        this.employeeName = employeeName;
        this.companyName = companyName;
        this.department = department;
        this.function = function;
        this.notificationToken = notificationToken;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getEmployeeNumber() {
        return employeeNumber;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getDepartment() {
        return department;
    }

    public String getFunction() {
        return function;
    }

    public String getNotificationToken() {
        return notificationToken;
    }
}
