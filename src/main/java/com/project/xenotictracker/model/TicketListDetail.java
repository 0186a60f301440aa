/*
 * A plain data holder whose fields are filled from JSON by key name and exposed through getters
 * only, so a message cannot be changed once built. Each field is a boxed Integer or a String and
 * is null when its key is absent, and unboxing a null one (getReplyFromAdmin() == 1, say) throws a
 * NullPointerException, so callers check for null first.
 */
package com.project.xenotictracker.model;

/**
 * One message of a ticket conversation: an item of the "tickets" array of /api/getTicketDetail,
 * and the item type of TicketAdapter. replyFromAdmin is 1 for a message from support.
 */
public class TicketListDetail {
    private Integer id;
    private Integer ticketId;
    private Integer replyId;
    private Integer sender;
    private Integer receipt;
    private Integer isSupport;
    private Integer statusId;
    private String subject;
    private String message;
    private Integer priority;
    private Integer replyFromAdmin;
    private Integer isDelete;
    private Integer isEdit;
    private Integer isRead;
    /**
     * created_at and updated_at keep the snake_case of their JSON keys and stay the server's
     * strings, not parsed dates.
     */
    private String created_at;
    private String updated_at;

    /**
     * Leaves every field null; TicketResponseModel.Ticket, in this package, relies on it through
     * its implicit super() call.
     */
    TicketListDetail() {
    }

    /**
     * Stores all sixteen values as given, in field order, with no checks; any of them may be null.
     */
    public TicketListDetail(Integer id, Integer ticketId, Integer replyId, Integer sender, Integer receipt,
                            Integer isSupport, Integer statusId, String subject, String message, Integer priority,
                            Integer replyFromAdmin, Integer isDelete, Integer isEdit, Integer isRead,
                            String created_at, String updated_at) {
        this.id = id;
        this.ticketId = ticketId;
        this.replyId = replyId;
        this.sender = sender;
        this.receipt = receipt;
        this.isSupport = isSupport;
        this.statusId = statusId;
        this.subject = subject;
        this.message = message;
        this.priority = priority;
        this.replyFromAdmin = replyFromAdmin;
        this.isDelete = isDelete;
        this.isEdit = isEdit;
        this.isRead = isRead;
        this.created_at = created_at;
        this.updated_at = updated_at;
    }

    public Integer getId() {
        return id;
    }

    public Integer getTicketId() {
        return ticketId;
    }

    public Integer getReplyId() {
        return replyId;
    }

    public Integer getSender() {
        return sender;
    }

    public Integer getReceipt() {
        return receipt;
    }

    public Integer getIsSupport() {
        return isSupport;
    }

    public Integer getStatusId() {
        return statusId;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public Integer getPriority() {
        return priority;
    }

    public Integer getReplyFromAdmin() {
        return replyFromAdmin;
    }

    public Integer getIsDelete() {
        return isDelete;
    }

    public Integer getIsEdit() {
        return isEdit;
    }

    public Integer getIsRead() {
        return isRead;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }
}
