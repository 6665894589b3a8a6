package ru.solsavel.avtodelo.avtodelo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/**
 * Picks the rubric, car make and part category of the ads to list, and opens AdsActivity with
 * them as ADS_CAT, AUTO_MARK and CAT_ID.
 */
public class AdsCategoryPickerActivity extends AppCompatActivity {

    /**
     * The position of each entry is the id it is sent as, so reordering or inserting entries
     * changes which stored ads match. Rubric positions are sent one lower: "Обмен" at position 3
     * goes out as ADS_CAT 2.
     */
    String[] rubrics = {"Все рубрики", "Продаю", "Куплю", "Обмен", "Заказ запчастей из Японии", "Заказ из Владивостока"};
    String[] autoMarks = {"Все", "Российские", "Японские", "Европейские", "Американские", "Корейские", "Китайские"};
    String[] data = {"Все запчасти", "Двигатель и навесное оборудование", "Детали кузова", "Ходовая часть",
            "Расходники и комплектующие", "Электрика", "Шины и диски", "Топливная система", "Прочее"};
    Spinner rubricSpinner, autoMarkSpinner, categorySpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads_category_picker);
        rubricSpinner = spinner(R.id.pickerRubricSpinner, rubrics);
        autoMarkSpinner = spinner(R.id.pickerAutoMarkSpinner, autoMarks);
        categorySpinner = spinner(R.id.pickerCategorySpinner, data);
    }

    /**
     * Binds the items to the spinner with this id. The id must be in activity_ads_category_picker,
     * or findViewById returns null and setAdapter throws.
     */
    private Spinner spinner(int id, String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner) findViewById(id);
        spinner.setAdapter(adapter);
        return spinner;
    }

    public void onShowAdsButtonClick(View view) {
        // Stored rubric ids start at 0 for "Продаю", so "all rubrics" becomes -1. A make or
        // category position of 0 means all.
        startActivity(new Intent(this, AdsActivity.class)
                .putExtra("ADS_CAT", rubricSpinner.getSelectedItemPosition() - 1)
                .putExtra("AUTO_MARK", autoMarkSpinner.getSelectedItemPosition())
                .putExtra("CAT_ID", categorySpinner.getSelectedItemPosition()));
    }
}
