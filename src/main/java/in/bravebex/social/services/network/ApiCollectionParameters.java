package in.bravebex.social.services.network;

/**
 * Paging, fields, order and filter of one collection request. page and perPage are required;
 * fields, sort and filter may be null and are then left out of the query.
 */
public class ApiCollectionParameters {
    private final Integer page;
    private final Integer perPage;
    private final String fields;
    private final String sort;
    private final String filter;

    public ApiCollectionParameters(Integer page, Integer perPage, String fields, String sort, String filter) {
        this.page = page;
        this.perPage = perPage;
        this.fields = fields;
        this.sort = sort;
        this.filter = filter;
    }

    public Integer getPage() {
        return page;
    }

    public Integer getPerPage() {
        return perPage;
    }

    public String getFields() {
        return fields;
    }

    public String getSort() {
        return sort;
    }

    public String getFilter() {
        return filter;
    }
}
