// Script for the date fields of attribute forms; the picker itself (displayDatePicker) is the host's js/datepicker.js.
